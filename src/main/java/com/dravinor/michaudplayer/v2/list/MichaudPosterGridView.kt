/*
 * Parses a JSON array of poster entries into items and shows them in a RecyclerView driven by a
 * four-column grid layout manager, sending focus, press, left-edge and load-more events to the JS
 * side. setItemsJson takes one of two paths: it updates rows in place and appends new ones when
 * the old ids form a prefix of the new list, and otherwise it resets the whole adapter. Focus
 * requests arrive as a nonce. While the list is unfocusable or empty, the nonce is parked and
 * replayed by applyPendingFocusIfReady once items arrive or focusability returns. The target row
 * is looked up from focusItemId, which is stored separately and so must be set no later than the
 * nonce.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray

/**
 * Grille de posters alimentée en JSON, avec focus programmatique (nonce) et demande de
 * pagination (needMore) à l'approche de la fin de la liste.
 */
class MichaudPosterGridView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {

  override val shouldUseAndroidLayout = true

  private val onItemFocus by EventDispatcher()
  private val onItemPress by EventDispatcher()
  private val onNavigateLeft by EventDispatcher()
  private val onNeedMore by EventDispatcher()

  /**
   * The span count 4 must match the `pos % 4` first-column test in the key listener, or left-edge
   * detection will hit the wrong cards.
   */
  private val layoutManager = CenterGridLayoutManager(context, 4)
  private val recyclerView = RecyclerView(context)
  private val adapter = PosterAdapter()
  private var items: List<PosterItemData> = emptyList()
  /**
   * Raw string of the last accepted payload; an identical string makes setItemsJson return before
   * any parsing or notification.
   */
  private var lastItemsJson = ""
  private var listFocusable = true
  private var hasMore = false
  private var focusItemId = ""
  /**
   * Zero means no request is waiting; any positive value is a nonce that arrived while focus could
   * not be applied.
   */
  private var pendingFocusNonce = 0
  /**
   * Keeps one nonce from being applied twice when the same prop value is delivered again.
   */
  private var lastHandledFocusNonce = 0
  /**
   * Item count at which onNeedMore was last sent; -1 means none was sent for the current list, so
   * the next qualifying focus fires.
   */
  private var lastNeedMoreCount = -1

  init {
    orientation = LinearLayout.VERTICAL

    recyclerView.layoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
    )
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = adapter
    // A null animator disables item animations, so partial notifies below rebind rows without
    // animated transitions.
    recyclerView.itemAnimator = null
    recyclerView.setHasFixedSize(true)
    recyclerView.setItemViewCacheSize(16)
    recyclerView.isVerticalScrollBarEnabled = false
    recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    // With clipToPadding off, the 24-unit bottom padding lets the last row scroll clear of the
    // bottom edge while still being drawn.
    recyclerView.clipToPadding = false
    recyclerView.setPadding(0, 0, 0, dp(context, 24))

    // Les posters prennent le focus avant la liste elle-même.
    recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

    addView(recyclerView)
  }

  fun setItemsJson(jsonStr: String) {
    if (jsonStr == lastItemsJson) return
    lastItemsJson = jsonStr
    val parsed = mutableListOf<PosterItemData>()
    // Entries that are not objects or lack an id are skipped, and an empty posterUrl becomes null.
    try {
      val arr = JSONArray(jsonStr)
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id", "")
        if (id.isEmpty()) continue
        parsed.add(
          PosterItemData(
            id = id,
            title = o.optString("title", ""),
            year = o.optString("year", ""),
            rating = o.optString("rating", ""),
            categoryName = o.optString("categoryName", ""),
            posterUrl = o.optString("posterUrl", "").takeIf { it.isNotEmpty() }
          )
        )
      }
    } catch (_: Throwable) {
      // JSON invalide : on garde les items lus jusque-là.
    }
    val old = items
    // Incremental path: the old list is non-empty, the new one is at least as long, and every old
    // position keeps its id. For example, with old ids [a,b,c] and new ids [a,b,c,d,e], changed
    // rows among 0..2 get PAYLOAD_UPDATE and then positions 3..4 are inserted.
    if (old.isNotEmpty() && parsed.size >= old.size && old.indices.all { old[it].id == parsed[it].id }) {
      items = parsed
      for (i in old.indices) {
        // Rows are rebound only when equals reports a difference, so unchanged cards keep their
        // views and focus.
        if (old[i] != parsed[i]) adapter.notifyItemChanged(i, PAYLOAD_UPDATE)
      }
      if (parsed.size > old.size) {
        adapter.notifyItemRangeInserted(old.size, parsed.size - old.size)
      }
    } else {
      // Every other case (first load, shrink, reorder, or empty parse) replaces the list and
      // clears lastNeedMoreCount so pagination can fire again.
      items = parsed
      lastNeedMoreCount = -1
      adapter.notifyDataSetChanged()
    }
    // Replays a focus request that arrived before there were any items.
    applyPendingFocusIfReady()
  }

  fun setHasMore(more: Boolean) {
    hasMore = more
    // Clearing the count means that if hasMore later becomes true again, the next focus near the
    // end sends onNeedMore again.
    if (!more) lastNeedMoreCount = -1
  }

  fun setListFocusable(focusable: Boolean) {
    listFocusable = focusable
    recyclerView.descendantFocusability = if (focusable) {
      ViewGroup.FOCUS_AFTER_DESCENDANTS
    } else {
      ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    // The RecyclerView itself never takes focus; only the cards can.
    recyclerView.isFocusable = false
    // Re-enabling focus replays a parked nonce.
    if (focusable) applyPendingFocusIfReady()
  }

  fun setFocusItemId(itemId: String) {
    // Only stored here; it is read when a nonce is handled.
    focusItemId = itemId
  }

  fun setFocusRequestNonce(nonce: Int) {
    // Non-positive nonces and the one already handled are ignored.
    if (nonce <= 0 || nonce == lastHandledFocusNonce) return
    if (!listFocusable || items.isEmpty()) {
      // Only the latest parked nonce is kept; an earlier one waiting here is overwritten.
      pendingFocusNonce = nonce
      return
    }
    lastHandledFocusNonce = nonce
    pendingFocusNonce = 0
    // Immediate path for a list that is already populated and focusable, with no posting.
    layoutManager.focusPositionPreservingScroll(recyclerView, resolveTargetIndex())
  }

  fun setAllowNavigateUpAtTop(allow: Boolean) {
    // Si non autorisé, "haut" sur la première rangée reste dans la grille.
    layoutManager.trapTopFocus = !allow
  }

  private fun applyPendingFocusIfReady() {
    if (pendingFocusNonce <= 0 || !listFocusable || items.isEmpty()) return
    val nonce = pendingFocusNonce
    pendingFocusNonce = 0
    lastHandledFocusNonce = nonce
    // The target is resolved now rather than inside the posted runnable, so it reflects the items
    // as they are at this call.
    val target = resolveTargetIndex()
    // Posted because this runs right after adapter notifications, so the focus call waits for the
    // current main-thread work to finish.
    recyclerView.post {
      layoutManager.focusPositionPreservingScroll(recyclerView, target)
    }
  }

  private fun resolveTargetIndex(): Int {
    // An empty id or an id that is not found both fall back to index 0.
    if (focusItemId.isEmpty()) return 0
    val idx = items.indexOfFirst { it.id == focusItemId }
    return if (idx >= 0) idx else 0
  }

  /** Adapter avec stableIds. */
  private inner class PosterAdapter : RecyclerView.Adapter<PosterVH>() {
    init {
      setHasStableIds(true)
    }
    /**
     * Stable ids come from each item's id string rather than from its position.
     */
    override fun getItemId(position: Int): Long = stableStringId(items[position].id)
    override fun getItemCount(): Int = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterVH = PosterVH(LinearLayout(parent.context))

    override fun onBindViewHolder(holder: PosterVH, position: Int, payloads: MutableList<Any>) {
      // Both branches end in the same full bind; the payload only lets RecyclerView treat the
      // change as partial.
      if (payloads.isEmpty()) {
        onBindViewHolder(holder, position)
      } else {
        holder.bind(items[position], position)
      }
    }

    override fun onBindViewHolder(holder: PosterVH, position: Int) {
      holder.bind(items[position], position)
    }
  }

  inner class PosterVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
    val posterFrame = FrameLayout(context)
    val fallbackView = TextView(context)
    val posterImage = ImageView(context)
    val ratingBadge = TextView(context)
    val titleView = TextView(context)
    val subView = TextView(context)

    /** Position du dernier bind, utilisée quand bindingAdapterPosition vaut NO_POSITION. */
    var boundPos: Int = RecyclerView.NO_POSITION

    init {
      root.layoutParams = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(context, 226)
      ).apply {
        val margin = dp(context, 5)
        leftMargin = margin
        rightMargin = margin
        bottomMargin = dp(context, 12)
      }
      root.orientation = LinearLayout.VERTICAL
      val pad = dp(context, 5)
      root.setPadding(pad, pad, pad, pad)
      // Cards are focusable for D-pad navigation but not in touch mode, so a tap clicks without
      // moving focus.
      root.isFocusable = true
      root.isFocusableInTouchMode = false
      root.isClickable = true
      val cardRadius = dp(context, 7).toFloat()
      posterFrame.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(context, 174)
      )
      posterFrame.background = roundedBg(TvPalette.SURFACE_ELEVATED, cardRadius)
      // Clipping to the rounded outline trims the poster image corners to cardRadius, matching the
      // frame background.
      posterFrame.clipToOutline = true
      posterFrame.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
          outline.setRoundRect(0, 0, view.width, view.height, cardRadius)
        }
      }

      fallbackView.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
      fallbackView.gravity = Gravity.CENTER
      fallbackView.text = "FILM"
      fallbackView.textSize = 11f
      fallbackView.typeface = TvFonts.semiBold(context)
      fallbackView.setTextColor(TvPalette.TEXT_MUTED)
      posterFrame.addView(fallbackView)

      // Added after fallbackView, so the image is stacked above the label; PosterBitmapCache.bind
      // receives both views.
      posterImage.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
      posterImage.scaleType = ImageView.ScaleType.CENTER_CROP
      posterFrame.addView(posterImage)

      ratingBadge.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.END
      ).apply {
        marginEnd = dp(context, 6)
        bottomMargin = dp(context, 6)
      }
      ratingBadge.background = roundedBg(Color.parseColor("#E00C0B0A"), dp(context, 5).toFloat())
      ratingBadge.setPadding(dp(context, 5), dp(context, 2), dp(context, 5), dp(context, 2))
      ratingBadge.textSize = 9.5f
      ratingBadge.typeface = TvFonts.bold(context)
      ratingBadge.fontFeatureSettings = "tnum"
      ratingBadge.setTextColor(TvPalette.STAR)
      ratingBadge.visibility = View.GONE
      posterFrame.addView(ratingBadge)
      root.addView(posterFrame)

      titleView.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = dp(context, 4)
      }
      titleView.textSize = 11.5f
      titleView.typeface = TvFonts.bold(context)
      titleView.setTextColor(TvPalette.TEXT_PRIMARY)
      titleView.isSingleLine = true
      titleView.ellipsize = TextUtils.TruncateAt.END
      titleView.includeFontPadding = false
      root.addView(titleView)

      subView.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = dp(context, 1)
      }
      subView.textSize = 9.5f
      subView.typeface = TvFonts.regular(context)
      subView.fontFeatureSettings = "tnum"
      subView.setTextColor(TvPalette.TEXT_MUTED)
      subView.isSingleLine = true
      subView.ellipsize = TextUtils.TruncateAt.END
      subView.includeFontPadding = false
      root.addView(subView)

      root.setOnFocusChangeListener { _, hasFocus ->
        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
        applyCardStyle(hasFocus)
        if (hasFocus && pos >= 0 && pos < items.size) {
          val item = items[pos]
          onItemFocus(mapOf("itemId" to item.id, "index" to pos))
          // Pagination trigger for the last 20 positions. With 60 items, focusing index 40 (60-20)
          // sends loadedCount 60; focusing 45 afterwards sends nothing because lastNeedMoreCount
          // is 60; once items grow to 90, focusing index 70 fires again.
          if (hasMore && pos >= items.size - 20 && lastNeedMoreCount != items.size) {
            lastNeedMoreCount = items.size
            onNeedMore(mapOf("loadedCount" to items.size))
          }
        }
      }
      root.setOnClickListener {
        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
        if (pos !in 0 until items.size) return@setOnClickListener
        val item = items[pos]
        onItemPress(mapOf("itemId" to item.id, "index" to pos))
      }
      root.setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
        if (pos !in 0 until items.size) return@setOnKeyListener false
        // Column is position modulo 4; for example index 8 is column 0, and index 9 is column 1.
        if (
          keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
          // Première colonne de la grille.
          pos % 4 == 0
        ) {
          // Auto-repeat from holding left is still consumed but not re-emitted, so one event is
          // sent per press.
          if (event.repeatCount == 0) {
            val item = items[pos]
            onNavigateLeft(mapOf("itemId" to item.id, "index" to pos))
          }
          // Consuming the key keeps default focus search from moving focus out of the grid to the
          // left.
          return@setOnKeyListener true
        }
        false
      }
    }

    /**
     * Both states share radius 10 and stroke width 2 and differ only in colours; called from the
     * focus listener and from bind.
     */
    fun applyCardStyle(isFocused: Boolean) {
      val radius = dp(context, 10).toFloat()
      if (isFocused) {
        root.background = roundedBg(
          TvPalette.ACCENT_FOCUS,
          radius,
          dp(context, 2),
          TvPalette.FOCUS_RING
        )
      } else {
        root.background = roundedBg(
          TvPalette.SURFACE,
          radius,
          dp(context, 2),
          TvPalette.BORDER_SUBTLE
        )
      }
    }

    internal fun bind(item: PosterItemData, position: Int) {
      boundPos = position
      titleView.text = item.title
      // For example, year "2019" and category "Drame" give "2019 · Drame"; an empty year shows the
      // category alone.
      subView.text = if (item.year.isNotEmpty()) {
        "${item.year} · ${item.categoryName}"
      } else {
        item.categoryName
      }
      if (item.rating.isNotEmpty()) {
        ratingBadge.text = "★ ${item.rating}"
        ratingBadge.visibility = View.VISIBLE
      } else {
        ratingBadge.visibility = View.GONE
      }
      PosterBitmapCache.bind(
        context,
        posterImage,
        fallbackView,
        item.posterUrl,
        dp(context, 160),
        dp(context, 220)
      )
      // A recycled holder might still carry the previous item's focused style, so the style is
      // reapplied from the current focus state.
      applyCardStyle(root.hasFocus())
    }
  }

  companion object {
    /** Payload de diff : l'item a changé, rebind de la cellule concernée. */
    private const val PAYLOAD_UPDATE = "update"
  }
}
