package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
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
 * Android-native channel list backed by RecyclerView.
 *
 * Pagination: `onNeedMore` fires once per loaded count when focus comes
 * within 20 rows of the end of the loaded set.
 *
 * Events (forwarded to JS via expo-modules-core event system):
 *   - `onRowFocus`     : { channelId: String, index: Int }
 *   - `onRowPress`     : { channelId: String, index: Int }
 *   - `onNavigateLeft` : { channelId: String, index: Int }
 *   - `onNavigateRight`: { channelId: String, index: Int }
 *   - `onNeedMore`     : { loadedCount: Int }
 *
 * Prop setters:
 *   - rowsJson         : JSON array of { id, number, name, qualityLabel,
 *                        logoUrl, isPlaying, isFavorite, nowText,
 *                        progressPct, nextText }
 *   - hasMore          : Whether more rows can be loaded in pages.
 *   - listFocusable    : When false, rows cannot take focus.
 *   - allowNavigateRight : Emit onNavigateRight when right-arrow is pressed on a row.
 *   - focusChannelId / focusRequestNonce / focusTarget : Request focus on a channel row.
 */
class MichaudChannelListView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {

  override val shouldUseAndroidLayout = true

  // ───────────────────────── Events ─────────────────────────
  private val onRowFocus      by EventDispatcher()
  private val onRowPress      by EventDispatcher()
  private val onNavigateLeft  by EventDispatcher()
  private val onNavigateRight by EventDispatcher()
  private val onNeedMore      by EventDispatcher()

  // ───────────────────────── State ──────────────────────────
  private val layoutManager = CenterLinearLayoutManager(context)

  private val adapter = ChannelAdapter()

  private val recyclerView = RecyclerView(context).apply {
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    layoutManager       = this@MichaudChannelListView.layoutManager
    adapter             = this@MichaudChannelListView.adapter
    itemAnimator        = null   // avoid focus ring flicker on animate
    // Row height is fixed at 72dp plus margin, so content changes do not resize the list.
    setHasFixedSize(true)

    setItemViewCacheSize(12)      // keep 12 off-screen cards hot to reduce rebinds
    isVerticalScrollBarEnabled = false
    overScrollMode      = RecyclerView.OVER_SCROLL_NEVER
    // Rows take focus before the list itself.
    descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
  }

  private var rows: List<ChannelRowData> = emptyList()
  /** Last JSON string parsed into [rows] — skip re-parse when unchanged. */
  private var lastRowsJson = ""
  private var hasMore      = false
  private var listFocusable = true
  private var allowNavigateRight = false
  /** Channel id that the next focus pass moves to. */
  private var focusChannelId = ""
  // Combined nonce + targetId is the dedupe key: a focus request is handled
  // only once per full "nonce:channelId" string.
  private var lastHandledFocusTarget = ""
  private var pendingFocusTarget     = ""
  /** Posted focus pass, cancelled when a newer one is scheduled or focus is disabled. */
  private var pendingFocusRunnable: Runnable? = null

  /** Highest loadedCount we've already asked JS to load — prevents duplicate needMore events. */
  private var lastNeedMoreCount = -1
  /** Row saved on left/right navigation; its top offset is restored when focus returns to it. */
  private var savedAnchorId = ""
  private var savedAnchorPos = -1
  private var savedAnchorTop: Int? = null

  // ───────────────────────── Init ───────────────────────────
  init {
    orientation = VERTICAL
    addView(recyclerView)
  }

  // ═══════════════════ Prop setters (called by Expo bridge) ═══

  fun setRowsJson(jsonStr: String) {
    // lastRowsJson is set before parsing, so resending an unparseable string is also skipped.
    if (jsonStr == lastRowsJson) return
    lastRowsJson = jsonStr

    val parsed = mutableListOf<ChannelRowData>()
    try {
      val arr = JSONArray(jsonStr)
      for (i in 0 until arr.length()) {
        // Entries that are not objects, or that have no id, are dropped. The default number still
        // uses the raw array index, so skipped entries leave gaps.
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id", "")
        if (id.isEmpty()) continue
        parsed.add(
          ChannelRowData(
            id            = id,
            number        = o.optInt("number", i + 1),
            name          = o.optString("name", ""),
            qualityLabel  = o.optString("qualityLabel", "LIVE"),
            logoUrl       = o.optString("logoUrl", "").takeIf { it.isNotEmpty() },
            isPlaying     = o.optBoolean("isPlaying", false),
            isFavorite    = o.optBoolean("isFavorite", false),
            nowText       = o.optString("nowText", "No guide data"),
            progressPct   = o.optInt("progressPct", 0).coerceIn(0, 100),
            nextText      = o.optString("nextText", ""),
          ),
        )
      }
    } catch (_: Throwable) {
      // Malformed JSON — use the rows parsed so far.
    }

    // Diff: when the new array keeps the old ids as its prefix (pagination
    // append or in-place updates), send targeted notifications; otherwise
    // rebind the whole list.
    val prev = rows
    // The prefix test needs a non-empty previous list, so the first load always takes the
    // full-rebind path. The size check comes first, so parsed[it] stays in range. Example: old ids
    // [a,b,c] and new ids [a,b,c,d,e] changes rows 0..2 only where they differ, then inserts 2
    // rows at position 3.
    val growth = prev.isNotEmpty() && parsed.size >= prev.size &&
      (prev.indices.all { prev[it].id == parsed[it].id }) // same prefix
    if (growth) {
      rows = parsed
      // Notify changed existing items, then the newly added ones.
      for (i in prev.indices) {
        // PAYLOAD_UPDATE sends the row to the partial bind, which refreshes only what
        // bindDynamicFields sets. A row whose name, quality label or logo changed gets no payload,
        // so it takes the full bind.
        if (prev[i] != parsed[i]) adapter.notifyItemChanged(i, PAYLOAD_UPDATE.takeIf {
          prev[i].name == parsed[i].name && prev[i].qualityLabel == parsed[i].qualityLabel && prev[i].logoUrl == parsed[i].logoUrl
        })
      }
      if (parsed.size > prev.size) {
        adapter.notifyItemRangeInserted(prev.size, parsed.size - prev.size)
      }
      flushPendingFocus()
    } else {
      rows = parsed
      // A full rebind resets the pagination guard, so the same loaded count can ask for more
      // again. It also drops the saved offset, because row positions may no longer match.
      lastNeedMoreCount = -1
      savedAnchorTop = null
      adapter.notifyDataSetChanged()
      flushPendingFocus()
    }
  }

  private fun focusTargetChannel() {
    if (!listFocusable || rows.isEmpty()) return
    // Only the latest focus pass may run; an earlier posted one is cancelled first.
    pendingFocusRunnable?.let { recyclerView.removeCallbacks(it) }
    val found = if (focusChannelId.isNotEmpty()) rows.indexOfFirst { it.id == focusChannelId } else -1
    // An empty or unknown channel id falls back to the first row.
    val targetPos = if (found >= 0) found else 0
    // Restore the saved offset only when returning to the same row at the same position.
    val anchorTop =
      if (savedAnchorId.isNotEmpty() && savedAnchorId == focusChannelId && savedAnchorPos == targetPos) savedAnchorTop
      else null
    // The saved offset is used for at most one focus pass.
    savedAnchorTop = null
    val runnable = Runnable {
      pendingFocusRunnable = null
      // Checked again because focusability or rows may change between posting and running.
      if (listFocusable && rows.isNotEmpty()) {
        layoutManager.focusPositionPreservingScroll(recyclerView, targetPos, anchorTop)
      }
    }
    pendingFocusRunnable = runnable
    recyclerView.post(runnable)
  }

  private fun flushPendingFocus() {
    if (pendingFocusTarget.isNotEmpty() && listFocusable && rows.isNotEmpty()) {
      // The target is recorded as handled before focusing, so it cannot be flushed twice.
      lastHandledFocusTarget = pendingFocusTarget
      pendingFocusTarget = ""
      focusTargetChannel()
    }
  }

  fun setHasMore(more: Boolean) {
    hasMore = more
    // Clearing the guard lets a later hasMore=true fire onNeedMore again at the same count.
    if (!more) lastNeedMoreCount = -1
  }

  fun setListFocusable(focusable: Boolean) {
    listFocusable = focusable
    if (!focusable) {
      pendingFocusRunnable?.let { recyclerView.removeCallbacks(it) }
      pendingFocusRunnable = null
      // Any focus work the layout manager is still holding is dropped too, so no row grabs focus
      // after the list is disabled.
      layoutManager.cancelPendingFocus()
      if (recyclerView.hasFocus()) {
        recyclerView.clearFocus()
      }
    }
    // Never make the container itself focusable; only rows (which are
    // themselves focusable) should hold focus.
    recyclerView.descendantFocusability =
      if (focusable) android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
      else android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
    // The container stays unfocusable in both modes; only rows hold focus.
    recyclerView.isFocusable = false
    if (focusable) {
      flushPendingFocus()
    }
  }

  fun setAllowNavigateRight(allow: Boolean) {
    allowNavigateRight = allow
  }

  fun setFocusChannelId(channelId: String) {
    focusChannelId = channelId
  }

  /** JS bumps [nonce] to force a focus pass even when [focusChannelId] is unchanged. */
  fun setFocusRequestNonce(nonce: Int) {
    if (nonce <= 0) return
    // The target uses whatever focusChannelId is set when the nonce arrives.
    setFocusTarget("$nonce:$focusChannelId")
  }

  fun setFocusTarget(target: String) {
    // A colon at index 0 or no colon rejects the target. Only the first colon splits it, so
    // "3:a:b" gives nonce 3 and channel id "a:b".
    if (target.indexOf(':') <= 0) return
    val nonce = target.substring(0, target.indexOf(':')).toIntOrNull() ?: return
    // Dedupe compares the whole string, so the same nonce with a different channel id still counts
    // as a new request.
    if (nonce <= 0 || target == lastHandledFocusTarget) return
    focusChannelId = target.substring(target.indexOf(':') + 1)
    if (listFocusable && rows.isNotEmpty()) {
      lastHandledFocusTarget = target
      pendingFocusTarget = ""
      focusTargetChannel()
      return
    }
    // A request that cannot run yet waits until rows arrive or the list becomes focusable. A later
    // request replaces it.
    pendingFocusTarget = target
  }

  // ═══════════════════ Adapter / ViewHolder ═══════════════════

  private inner class ChannelAdapter : RecyclerView.Adapter<ChannelVH>() {
    init { setHasStableIds(true) }
    /**
     * Item ids come from the channel id rather than the position, so identity follows the channel
     * when rows shift.
     */
    override fun getItemId(position: Int): Long = stableStringId(rows[position].id)
    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelVH =
      ChannelVH(LinearLayout(parent.context))

    override fun onBindViewHolder(holder: ChannelVH, position: Int,
                                   payloads: MutableList<Any>) {
      // No payload means a full bind; a payload means the partial bind below.
      if (payloads.isEmpty()) {
        onBindViewHolder(holder, position)
        return
      }
      // Partial bind: only update the dynamic fields.
      val data = rows[position]
      // Kept so the handlers still have a position when the adapter position is unavailable.
      holder.boundPos = position
      holder.bindDynamicFields(data)
    }

    override fun onBindViewHolder(holder: ChannelVH, position: Int) {
      val data = rows[position]
      holder.boundPos = position
      holder.nameView.text    = data.name
      holder.qualView.text    = data.qualityLabel
      // Compute initials — first letter of first two words, uppercased.
      val initials = data.name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        .take(2).joinToString("") { it.first().uppercaseChar().toString() }
        .ifEmpty { "TV" }
      holder.badgeFallback.text = initials
      // Bind the channel logo through the shared cache, with the initials
      // badge as fallback.
      ChannelLogoCache.bind(
        holder.logoView,
        holder.badgeFallback,
        data.logoUrl,
        dp(context, 28),
      )
      holder.bindDynamicFields(data)
    }
  }

  // ───────────────────────── ViewHolder ─────────────────────

  private inner class ChannelVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
    // Row layout is built in code.
    val numView      = TextView(context)
    val badgeFrame   = FrameLayout(context)
    val badgeFallback = TextView(context)
    val logoView     = ImageView(context)
    val infoCol      = LinearLayout(context)
    val topLine      = LinearLayout(context)
    val nameView     = TextView(context)
    val qualView     = TextView(context)
    val starView     = TextView(context)
    val nowView      = TextView(context)
    val progressTrack = FrameLayout(context)
    val progressFill = View(context)
    val nextView     = TextView(context)
    val playingView  = TextView(context)
    val chevronView  = TextView(context)

    /** Cached position for onClick/onKey/onFocusChange handlers. */
    var boundPos = -1

    init {
      // Root row.
      val lp = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT,
        dp(context, 72),
      ).apply { bottomMargin = dp(context, 4) }
      root.layoutParams  = lp
      root.orientation   = LinearLayout.HORIZONTAL
      root.gravity       = Gravity.CENTER_VERTICAL
      root.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6))
      root.isFocusable   = true
      // Rows take D-pad focus but not touch focus, so a tap clicks without focusing first.
      root.isFocusableInTouchMode = false
      root.isClickable   = true

      // Number column.
      numView.layoutParams = LinearLayout.LayoutParams(dp(context, 32), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        marginEnd = dp(context, 6)
      }
      numView.textSize    = 12f
  numView.typeface    = TvFonts.bold(context)
      numView.setFontFeatureSettings("tnum")
      numView.gravity      = Gravity.CENTER_VERTICAL
      numView.isSingleLine = true
      root.addView(numView)

      // Badge container (28dp square).
      badgeFrame.layoutParams = LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)).apply {
        marginEnd = dp(context, 10)
      }
        badgeFrame.background = roundedBg(TvPalette.SURFACE_ELEVATED, dp(context, 6).toFloat())

      // Fallback initials sit under the logo.
      badgeFallback.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      badgeFallback.gravity    = Gravity.CENTER
      badgeFallback.textSize   = 10f
  badgeFallback.typeface   = TvFonts.bold(context)
  badgeFallback.setTextColor(TvPalette.TEXT_SECONDARY)
      badgeFrame.addView(badgeFallback)

      logoView.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
  logoView.scaleType = ImageView.ScaleType.FIT_CENTER
      badgeFrame.addView(logoView)

      root.addView(badgeFrame)

      // Info column (title row + now text + progress + next-hint).
      infoCol.orientation   = LinearLayout.VERTICAL
  infoCol.gravity       = Gravity.CENTER_VERTICAL
      infoCol.layoutParams  = LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
      )
      root.addView(infoCol)

      topLine.orientation      = LinearLayout.HORIZONTAL
      topLine.gravity          = Gravity.CENTER_VERTICAL
      topLine.layoutParams     = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      )
      infoCol.addView(topLine)

      nameView.layoutParams = LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
      )
      nameView.textSize    = 13.5f
      nameView.typeface    = TvFonts.bold(context)
      nameView.isSingleLine = true
      nameView.ellipsize   = TextUtils.TruncateAt.END
      nameView.includeFontPadding = false
      topLine.addView(nameView)

      // ── Quality chip (hairline strip) ──
      qualView.textSize    = 9.5f
  qualView.typeface    = TvFonts.semiBold(context)
      qualView.setFontFeatureSettings("tnum")
  qualView.setTextColor(TvPalette.TEXT_MUTED)
      qualView.setPadding(
        dp(context, 5), dp(context, 1), dp(context, 5), dp(context, 1)
      )
      qualView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { marginStart = dp(context, 6) }
      qualView.background = roundedBg(Color.TRANSPARENT, dp(context, 3).toFloat(), 1, TvPalette.BORDER_SUBTLE)
      topLine.addView(qualView)

      // ── Favorite star ──
      starView.text    = "★"
      starView.textSize = 10f
  starView.setTextColor(TvPalette.STAR)
      starView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { marginStart = dp(context, 5) }
      topLine.addView(starView)

      // Now text — single line, truncated.
      nowView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(context, 2) }
      nowView.textSize    = 12f
  nowView.typeface    = TvFonts.regular(context)
      nowView.isSingleLine = true
      nowView.ellipsize   = TextUtils.TruncateAt.END
      nowView.includeFontPadding = false
      infoCol.addView(nowView)

  // Progress track (tinted fill only when progressPct > 0).
      progressTrack.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 3)
      ).apply { topMargin = dp(context, 3) }
  progressTrack.background = roundedBg(TvPalette.PROGRESS_TRACK, dp(context, 2).toFloat())
      progressFill.layoutParams = FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT)
  progressFill.background = roundedBg(TvPalette.ACCENT, dp(context, 2).toFloat())
      progressTrack.addView(progressFill)
      infoCol.addView(progressTrack)

      // Next hint line.
      nextView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(context, 2) }
      nextView.textSize    = 10.5f
  nextView.typeface    = TvFonts.regular(context)
  nextView.setTextColor(TvPalette.TEXT_MUTED)
      nextView.isSingleLine = true
      nextView.ellipsize   = TextUtils.TruncateAt.END
      nextView.includeFontPadding = false
      infoCol.addView(nextView)

      // ── "Playing" trailing label ──
      playingView.text    = "Playing"
      playingView.textSize = 10.5f
  playingView.typeface = TvFonts.bold(context)
  playingView.setTextColor(TvPalette.TEXT_ACCENT)
      playingView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { marginStart = dp(context, 8) }
      playingView.visibility = View.GONE
      root.addView(playingView)

      // ── Chevron (muted) ──
      chevronView.text    = "›"
      chevronView.textSize = 16f
  chevronView.setTextColor(TvPalette.TEXT_MUTED)
      chevronView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { marginStart = dp(context, 8) }
      root.addView(chevronView)

      // ── Interactions ──
      root.setOnFocusChangeListener { _, hasFocus ->
        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
        if (pos < 0 || pos >= rows.size) return@setOnFocusChangeListener
        val data = rows[pos]
        applyRowStyle(data.isPlaying, hasFocus)
        if (hasFocus && listFocusable) {
          onRowFocus(mapOf("channelId" to data.id, "index" to pos))
          // Lazy page-boundary pagination: load next page when focus
          // nears the boundary of the loaded set (within 20 rows).
          if (hasMore && pos >= rows.size - 20 && lastNeedMoreCount != rows.size) {
            lastNeedMoreCount = rows.size
            onNeedMore(mapOf("loadedCount" to rows.size))
          }
        }
      }

      root.setOnClickListener {
        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
        if (pos < 0 || pos >= rows.size) return@setOnClickListener
        val data = rows[pos]
        onRowPress(mapOf("channelId" to data.id, "index" to pos))
      }

      // Intercept DPAD-LEFT/RIGHT for two-pane mode and auto-repeat safety.
      root.setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
        when (keyCode) {
          KeyEvent.KEYCODE_DPAD_LEFT -> {
            // Only the first key-down acts, so holding the key does not send repeated navigate
            // events. The event is still consumed, so focus does not move sideways.
            if (event.repeatCount == 0) {
              val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
              if (pos in rows.indices) {
                val data = rows[pos]
                savedAnchorId  = data.id
                savedAnchorPos = pos
                // The row's top inside the RecyclerView is saved so focusTargetChannel can restore
                // the same scroll offset when focus returns to this row.
                savedAnchorTop = root.top
                onNavigateLeft(mapOf("channelId" to data.id, "index" to pos))
              }
            }
            true
          }
          KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (allowNavigateRight && event.repeatCount == 0) {
              val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
              if (pos in rows.indices) {
                val data = rows[pos]
                savedAnchorId  = data.id
                savedAnchorPos = pos
                savedAnchorTop = root.top
                onNavigateRight(mapOf("channelId" to data.id, "index" to pos))
              }
            }
            // Consumed even when right navigation is off, so focus never leaves the row to the
            // right.
            true
          }
          else -> false
        }
      }
    }

    /** Resolve background + border pair from playing/focused state. */
    fun applyRowStyle(isPlaying: Boolean, isFocused: Boolean) {
      val radius = dp(context, 8).toFloat()
      when {
        // Focus styling takes precedence over the playing style.
        isFocused ->
          root.background = roundedBg(TvPalette.ACCENT_FOCUS, radius, dp(context, 2), TvPalette.FOCUS_RING)
        isPlaying ->
          root.background = roundedBg(TvPalette.ACCENT_SOFT, radius, 1, TvPalette.ACCENT)
        else ->
          root.background = roundedBg(Color.parseColor("#D9151411"), radius, 1, TvPalette.BORDER_SUBTLE)
      }
    }

    /** Binds the fields that can change between updates (playing state, guide text, progress). */
    fun bindDynamicFields(data: ChannelRowData) {
      if (data.isPlaying) {
        numView.text    = "▶"
  numView.setTextColor(TvPalette.ACCENT)
  nameView.setTextColor(TvPalette.TEXT_ACCENT)
        playingView.visibility = View.VISIBLE
      } else {
        numView.text    = data.number.toString()
  numView.setTextColor(TvPalette.TEXT_MUTED)
  nameView.setTextColor(TvPalette.TEXT_PRIMARY)
        playingView.visibility = View.GONE
      }
      starView.visibility = if (data.isFavorite) View.VISIBLE else View.GONE

      // nowText falls back to the no-guide placeholder when empty.
      val noData = "No guide data"
      // The parse default "No guide data" and an empty string both count as no data, which mutes
      // the text and hides the progress bar.
      val hasData = data.nowText != noData && data.nowText.isNotEmpty()
      nowView.text = data.nowText.ifEmpty { noData }
  nowView.setTextColor(if (hasData) TvPalette.TEXT_PRIMARY else TvPalette.TEXT_MUTED)

      if (hasData && data.progressPct > 0) {
        progressTrack.visibility = View.VISIBLE
        // Small values are raised to 4 so the fill stays visible. Example: progressPct 1 on a
        // 300px track gives a 12px fill; 50 gives 150px.
        val pct = data.progressPct.coerceIn(4, 100)
        // Posted because the track width is 0 before layout. If it is still 0, the fill keeps its
        // previous width.
        progressTrack.post {
          val width = progressTrack.width
          if (width > 0) {
            (progressFill.layoutParams as FrameLayout.LayoutParams).let { lp ->
              lp.width = (width * pct) / 100
              progressFill.layoutParams = lp
            }
          }
        }
      } else {
        progressTrack.visibility = View.GONE
      }

      if (data.nextText.isNotEmpty()) {
        nextView.visibility = View.VISIBLE
        nextView.text = data.nextText
      } else {
        nextView.visibility = View.GONE
      }
      // The row style is re-applied from the current focus state, since isPlaying may have changed
      // without a focus event.
      applyRowStyle(data.isPlaying, root.hasFocus())
    }
  }

  companion object {
    private const val PAYLOAD_UPDATE = "update"
  }
}
