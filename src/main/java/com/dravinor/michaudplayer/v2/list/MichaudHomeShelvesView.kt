/*
 * Shows a vertical list of horizontal card shelves inside an Expo view. The data arrives as a JSON
 * string, and focus, press, left-edge and load-more events go back as maps. setShelvesJson parses
 * the string into `shelves`. When the shelf ids keep the same order, it patches each bound inner
 * adapter in place; otherwise it resets the outer adapter. ShelfListAdapter binds one ShelfVH per
 * shelf, and each row's ShelfCardsAdapter chooses one of four card holders by kind, all drawing
 * from one shared pool. Card focus listeners record the last shelf and card, and
 * focusTargetShelfAndCard restores them when a new focus nonce arrives and the list can take
 * focus.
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
 * Both adapters are inner classes that read `shelves` directly. `shelves` must therefore be
 * replaced before any notify call, and outer position i always means `shelves[i]`.
 */
class MichaudHomeShelvesView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  /**
   * Each dispatcher sends a map. onCardFocus and onCardPress carry shelfId, cardId, kind and
   * index. onNavigateLeft carries the same keys without kind. onNeedMoreShelf carries shelfId and
   * loadedCount.
   */
  private val onCardFocus by EventDispatcher()
  private val onCardPress by EventDispatcher()
  private val onNavigateLeft by EventDispatcher()
  private val onNeedMoreShelf by EventDispatcher()

  // Outer RV scrolls vertically; `setAllowNavigateUpAtTop` toggles the
  // top-focus trap of its [CenterLinearLayoutManager].
  private val outerLayoutManager = CenterLinearLayoutManager(context)
  /**
   * Outer list. Each adapter position is one shelf row held by a ShelfVH.
   */
  private val outerRecyclerView = RecyclerView(context)
  private val outerAdapter = ShelfListAdapter()

  /**
   * Shared pool of detached card VHs across all inner shelf
   * RecyclerViews, so shelves entering the viewport can reuse holders
   * instead of allocating fresh ones.
   */
  private val sharedCardPool = RecyclerView.RecycledViewPool().apply {
    // The pool keeps at most this many detached holders of each view type. Holders recycled beyond
    // these counts are dropped, not pooled.
    setMaxRecycledViews(VIEW_TYPE_POSTER, 16)
    setMaxRecycledViews(VIEW_TYPE_CHANNEL, 12)
    setMaxRecycledViews(VIEW_TYPE_CONTINUE, 8)
    setMaxRecycledViews(VIEW_TYPE_SHOW_ALL, 4)
  }

  /**
   * Current parsed shelves, in outer adapter order. The header refresh, the focus restore and both
   * adapters all index into this list.
   */
  private var shelves: List<HomeShelfData> = emptyList()
  /**
   * Raw JSON from the last call. It is compared verbatim, so an identical string skips parsing and
   * all adapter work.
   */
  private var lastShelvesJson: String = ""
  /**
   * Mirrors setListFocusable. While it is false, focus requests are parked in pendingFocusNonce
   * instead of run.
   */
  private var listFocusable = true
  /**
   * Shelf id of the most recently focused card. It is empty until some card gains focus, and while
   * empty the focus restore starts at shelf 0.
   */
  private var lastFocusedShelfId: String = ""
  /**
   * Maps each shelf id to its last focused card id. Returning to a shelf then restores that
   * shelf's own card rather than an index carried over from another shelf.
   */
  private val lastFocusedCardByShelf: MutableMap<String, String> = HashMap()
  /**
   * Maps each shelf id to the card count at which onNeedMoreShelf was last sent. This stops the
   * event from repeating on every focus move near the end until the count changes.
   */
  private val lastNeedMoreByShelf: MutableMap<String, Int> = HashMap()
  /**
   * Maps each shelf id to the inner adapter currently bound to it, for the fast path in
   * setShelvesJson. A shelf with no bound row has no entry and is skipped there.
   */
  private val innerAdaptersByShelf: MutableMap<String, ShelfCardsAdapter> = HashMap()
  /**
   * Outer holders currently bound, so header meta text can be refreshed without rebinding whole
   * rows.
   */
  private val boundHolders: MutableSet<ShelfVH> = HashSet()
  /**
   * Last nonce acted on. Sending it again does nothing, so a new focus request needs a different
   * value.
   */
  private var lastHandledFocusNonce = 0
  /**
   * A nonce received while focus could not be applied. Zero means nothing is pending.
   */
  private var pendingFocusNonce = 0

  /**
   * The outer list fills this view. Item animations are off, so both full resets and in-place
   * patches redraw without animating. Since clipToPadding is false, rows also draw inside the top
   * and bottom padding while scrolling.
   */
  init {
    orientation = VERTICAL
    outerRecyclerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    outerRecyclerView.layoutManager = outerLayoutManager
    outerRecyclerView.adapter = outerAdapter
    outerRecyclerView.itemAnimator = null
    outerRecyclerView.setHasFixedSize(false)
    // Up to 6 off-screen shelf rows stay cached with their data bound, so scrolling back to them
    // needs no rebind.
    outerRecyclerView.setItemViewCacheSize(6)
    outerRecyclerView.isVerticalScrollBarEnabled = false
    outerRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
    outerRecyclerView.clipToPadding = false
    outerRecyclerView.setPadding(0, dp(context, 6), 0, dp(context, 28))
    // Cards get focus before the list does. setListFocusable switches this to blocking.
    outerRecyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    addView(outerRecyclerView)
  }

  /**
   * Shelves or cards that are not objects, or whose id is empty, are dropped. A shelf left with no
   * cards is dropped too. For example, [{"id":"a","cards":[{"id":""}]}] yields no shelves at all.
   */
  fun setShelvesJson(jsonStr: String) {
    // The check is on the raw string, so the same data with different spacing or key order is
    // parsed again.
    if (jsonStr == lastShelvesJson) return
    // Recorded before parsing. Malformed JSON that throws is therefore not parsed again if the
    // same string is sent once more.
    lastShelvesJson = jsonStr
    val parsed = ArrayList<HomeShelfData>()
    // If the string is not a JSON array, the constructor throws, `parsed` stays empty, and the
    // code below clears the list. An exception later in the loop keeps the shelves parsed up to
    // that point.
    try {
      val arr = JSONArray(jsonStr)
      for (i in 0 until arr.length()) {
        val s = arr.optJSONObject(i) ?: continue
        val id = s.optString("id", "")
        if (id.isEmpty()) continue
        // A missing cards array counts as empty, so the shelf is then dropped by the isEmpty
        // check.
        val cardsArr = s.optJSONArray("cards") ?: JSONArray()
        val cards = ArrayList<HomeShelfCard>(cardsArr.length())
        for (j in 0 until cardsArr.length()) {
          val c = cardsArr.optJSONObject(j) ?: continue
          val cardId = c.optString("id", "")
          if (cardId.isEmpty()) continue
          // kind defaults to "poster", and an empty or JSON null imageUrl becomes null; a JSON null
          // text is empty. progressPct is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
          cards.add(
            HomeShelfCard(
              id = cardId,
              kind = c.optString("kind", "poster"),
              title = if (c.isNull("title")) "" else c.optString("title"),
              subtitle = if (c.isNull("subtitle")) "" else c.optString("subtitle"),
              badge = if (c.isNull("badge")) "" else c.optString("badge"),
              imageUrl = if (c.isNull("imageUrl")) null else c.optString("imageUrl").ifEmpty { null },
              progressPct = c.optInt("progressPct", 0).coerceIn(0, 100),
            )
          )
        }
        if (cards.isEmpty()) continue
        parsed.add(
          HomeShelfData(
            id = id,
            title = s.optString("title", ""),
            meta = s.optString("meta", ""),
            hasMore = s.optBoolean("hasMore", false),
            cards = cards,
          )
        )
      }
    } catch (_: Throwable) {}
    val prev = shelves
    // Same structure requires a non-empty previous list with the same shelf ids in the same order;
    // card lists may differ. For example, [a,b] to [a,b] takes the fast path, while [a,b] to
    // [b,a], [] to [a], or [a] to [a,b] take the full reset.
    val sameStructure = prev.size == parsed.size && prev.isNotEmpty() && prev.indices.all { prev[it].id == parsed[it].id }
    // Assigned before any notify call, so the adapters read the new data when they rebind.
    shelves = parsed
    if (sameStructure) {
      // Fast path: same shelves in same order. Patch each inner adapter in
      // place instead of rebinding every shelf row.
      for (s in parsed) {
        // A shelf that stops reporting hasMore loses its marker. If it later has more again at the
        // same count, onNeedMoreShelf can fire once more.
        if (!s.hasMore) lastNeedMoreByShelf.remove(s.id)
        // Shelves with no bound row are skipped here. They receive their data from
        // onBindViewHolder when they scroll into view.
        innerAdaptersByShelf[s.id]?.updateShelf(s)
      }
      // Update shelf-level header text on visible holders.
      for (vh in boundHolders) {
        // A holder in the middle of a change reports NO_POSITION (-1), which fails the range
        // check, so its meta is not overwritten.
        val pos = vh.bindingAdapterPosition
        if (pos in parsed.indices) {
          vh.metaView.text = parsed[pos].meta
        }
      }
      // A focus request parked while the list had no shelves may be able to run now.
      applyPendingFocusIfReady()
      return
    }
    // Full reset: load-more markers and adapter registrations are discarded. Every visible row
    // then rebinds and registers its adapter again under the new shelf ids.
    lastNeedMoreByShelf.clear()
    innerAdaptersByShelf.clear()
    outerAdapter.notifyDataSetChanged()
    applyPendingFocusIfReady()
  }

  /**
   * Blocks or allows focus from reaching any card. The outer RecyclerView is kept non-focusable in
   * both cases, so focus never lands on the container itself. Re-enabling also runs any parked
   * focus request.
   */
  fun setListFocusable(focusable: Boolean) {
    listFocusable = focusable
    outerRecyclerView.descendantFocusability =
      if (focusable) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
    outerRecyclerView.isFocusable = false
    if (focusable) applyPendingFocusIfReady()
  }

  /**
   * Passes the inverted flag to the outer layout manager's setTrapTopFocus.
   */
  fun setAllowNavigateUpAtTop(allow: Boolean) {
    outerLayoutManager.trapTopFocus = !allow
  }

  /**
   * Each new positive nonce asks to focus the remembered card; zero, negative and already-handled
   * nonces are ignored. If the list cannot take focus yet, the nonce is parked for
   * applyPendingFocusIfReady. Example: nonce 3 arriving while `shelves` is empty sets
   * pendingFocusNonce to 3. The next setShelvesJson that yields shelves marks 3 handled and posts
   * the focus.
   */
  fun setFocusRequestNonce(nonce: Int) {
    if (nonce <= 0 || nonce == lastHandledFocusNonce) return
    if (!listFocusable || shelves.isEmpty()) {
      pendingFocusNonce = nonce
      return
    }
    lastHandledFocusNonce = nonce
    pendingFocusNonce = 0
    focusTargetShelfAndCard()
  }

  /**
   * Runs a parked request only once the list is focusable and has shelves. The request is posted
   * so it runs after the caller returns, which gives the outer list a chance to lay out rows from
   * data that was just applied.
   */
  private fun applyPendingFocusIfReady() {
    if (pendingFocusNonce <= 0 || !listFocusable || shelves.isEmpty()) return
    val nonce = pendingFocusNonce
    pendingFocusNonce = 0
    lastHandledFocusNonce = nonce
    outerRecyclerView.post { focusTargetShelfAndCard() }
  }

  /**
   * Chooses the shelf by lastFocusedShelfId and the card by that shelf's remembered card id. A
   * missing or unknown id falls back to index 0, because indexOfFirst returns -1 and is clamped to
   * 0. Example: remembered shelf "b" at index 2, whose card "x" now sits at index 5, gives (2, 5);
   * if "x" was removed, it gives (2, 0).
   */
  private fun focusTargetShelfAndCard() {
    if (shelves.isEmpty()) return
    val shelfIdx = if (lastFocusedShelfId.isNotEmpty()) {
      shelves.indexOfFirst { it.id == lastFocusedShelfId }.coerceAtLeast(0)
    } else 0
    val shelf = shelves[shelfIdx]
    val cardId = lastFocusedCardByShelf[shelf.id].orEmpty()
    val cardIdx = if (cardId.isEmpty()) 0 else shelf.cards.indexOfFirst { it.id == cardId }.coerceAtLeast(0)

    // Scrolls only when the row has no laid-out view, so a row already on screen keeps its
    // position.
    outerLayoutManager.findViewByPosition(shelfIdx) ?: run {
      outerLayoutManager.scrollToPositionCentered(outerRecyclerView, shelfIdx, false)
    }

    // Posted so the holder is looked up after the scroll above has been processed. If the row
    // still has no holder, one retry runs 45 ms later; if that also finds none, nothing is
    // focused.
    outerRecyclerView.post {
      val vh = outerRecyclerView.findViewHolderForAdapterPosition(shelfIdx) as? ShelfVH
      if (vh != null) {
        vh.innerLayoutManager.focusPositionPreservingScroll(vh.innerRecycler, cardIdx)
      } else {
        outerRecyclerView.postDelayed({
          val vh2 = outerRecyclerView.findViewHolderForAdapterPosition(shelfIdx) as? ShelfVH
          vh2?.innerLayoutManager?.focusPositionPreservingScroll(vh2.innerRecycler, cardIdx)
        }, 45L)
      }
    }
  }

  // View types for the inner shelf RV. Each card kind builds a distinct
  // view tree, so giving them their own type lets RecyclerView pool view
  // holders per shape.
  companion object {
    private const val VIEW_TYPE_POSTER = 1
    private const val VIEW_TYPE_CHANNEL = 2
    private const val VIEW_TYPE_CONTINUE = 3
    private const val VIEW_TYPE_SHOW_ALL = 4
    /**
     * Passed with per-card change notifications. The payload-aware bind ignores its value.
     */
    private const val PAYLOAD_UPDATE = "update"
  }

  /**
   * Swaps the card background between a focused and an unfocused rounded shape. Both use the same
   * radius and border width arguments, so only the colours change. It is called on every focus
   * change and every bind, so a recycled holder always matches its own current focus.
   */
  private fun applyCardStyle(target: View, focused: Boolean) {
    val r = dp(context, 10).toFloat()
    if (focused) {
      target.background = roundedBg(
        TvPalette.ACCENT_FOCUS,
        r,
        dp(context, 2),
        TvPalette.FOCUS_RING,
      )
    } else {
      target.background = roundedBg(
        TvPalette.SURFACE,
        r,
        dp(context, 2),
        TvPalette.BORDER_SUBTLE,
      )
    }
  }

  /**
   * Wire focus/click/key listeners on a card root. The pressers look up
   * the *current* shelf + position from bind-time lambdas so recycled
   * holders fire the right event for whatever they happen to display
   * at the moment of input.
   */
  private fun attachCardListeners(
    root: View,
    getShelf: () -> HomeShelfData?,
    getPos: () -> Int,
  ) {
    // The style is applied before the shelf check, so even an unbound holder's look follows focus.
    root.setOnFocusChangeListener { _, hasFocus ->
      applyCardStyle(root, hasFocus)
      val shelf = getShelf() ?: return@setOnFocusChangeListener
      val pos = getPos()
      // Losing focus, or a position outside the current card list, only restyles the card; no
      // state is recorded and no event is sent.
      if (!hasFocus || pos !in shelf.cards.indices) return@setOnFocusChangeListener
      val card = shelf.cards[pos]
      // These two values feed focusTargetShelfAndCard for later restores.
      lastFocusedShelfId = shelf.id
      lastFocusedCardByShelf[shelf.id] = card.id
      onCardFocus.invoke(
        mapOf(
          "shelfId" to shelf.id,
          "cardId" to card.id,
          "kind" to card.kind,
          "index" to pos,
        )
      )
      // Fires when a card among the last 6 of a shelf with more gains focus, at most once per card
      // count. Example: with 20 cards, focusing index 14 or later sends loadedCount 20, and
      // further focus moves send nothing. Once the shelf grows to 40 cards, the event fires again
      // from index 34.
      val shouldNotifyMore =
        shelf.hasMore && pos >= shelf.cards.size - 6 && (lastNeedMoreByShelf[shelf.id] ?: -1) != shelf.cards.size
      if (shouldNotifyMore) {
        lastNeedMoreByShelf[shelf.id] = shelf.cards.size
        onNeedMoreShelf.invoke(
          mapOf(
            "shelfId" to shelf.id,
            "loadedCount" to shelf.cards.size,
          )
        )
      }
    }
    // Reads the shelf and position at press time, so a recycled holder reports the card it shows
    // now.
    root.setOnClickListener {
      val shelf = getShelf() ?: return@setOnClickListener
      val pos = getPos()
      if (pos !in shelf.cards.indices) return@setOnClickListener
      val card = shelf.cards[pos]
      onCardPress.invoke(
        mapOf(
          "shelfId" to shelf.id,
          "cardId" to card.id,
          "kind" to card.kind,
          "index" to pos,
        )
      )
    }
    // Only a left D-pad press on the first card is consumed. Other keys and positions return
    // false, so normal focus search moves between cards.
    root.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        val shelf = getShelf() ?: return@setOnKeyListener false
        val pos = getPos()
        // At index 0 the key is consumed even on auto-repeat, so holding left never moves focus
        // out of the shelf. The event is sent only for the first, non-repeated press.
        if (pos == 0) {
          if (event.repeatCount == 0 && pos in shelf.cards.indices) {
            val card = shelf.cards[pos]
            onNavigateLeft.invoke(
              mapOf(
                "shelfId" to shelf.id,
                "cardId" to card.id,
                "index" to pos,
              )
            )
          }
          true
        } else false
      } else false
    }
  }

  // ── Inner shelf RV ViewHolder (outer adapter row) ──────────────
  private inner class ShelfVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
    /**
     * One shelf row: a header with title and meta above a horizontal inner list. These views are
     * built once here, and binding changes only their text and adapter data.
     */
    val headerRow = LinearLayout(root.context)
    val titleView = TextView(root.context)
    val metaView = TextView(root.context)
    val innerLayoutManager = HorizontalShelfLayoutManager(root.context)
    val innerRecycler = RecyclerView(root.context)
    /**
     * Belongs to this holder for its whole life. bindShelf points it at whichever shelf the row is
     * bound to.
     */
    val cardsAdapter = ShelfCardsAdapter()

    init {
      root.layoutParams = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT,
        RecyclerView.LayoutParams.WRAP_CONTENT,
      ).apply { bottomMargin = dp(root.context, 16) }
      root.orientation = VERTICAL
      // Let card content draw beyond the row's own bounds.
      root.clipChildren = false
      root.clipToPadding = false

      headerRow.orientation = HORIZONTAL
      headerRow.gravity = Gravity.CENTER_VERTICAL
      headerRow.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        leftMargin = dp(root.context, 24)
        rightMargin = dp(root.context, 24)
        bottomMargin = dp(root.context, 8)
      }

      // Zero width with weight 1 gives the title all the space left after meta, so a long title
      // ellipsizes instead of pushing meta out.
      titleView.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
      titleView.textSize = 16f
      titleView.typeface = TvFonts.bold(root.context)
      titleView.setTextColor(TvPalette.TEXT_PRIMARY)
      titleView.isSingleLine = true
      titleView.ellipsize = TextUtils.TruncateAt.END
      headerRow.addView(titleView)

      metaView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
      metaView.textSize = 11.5f
      metaView.typeface = TvFonts.medium(root.context)
      // "tnum" asks for tabular figures, so digits in meta keep equal widths as numbers change.
      metaView.fontFeatureSettings = "tnum"
      metaView.setTextColor(TvPalette.TEXT_MUTED)
      metaView.isSingleLine = true
      headerRow.addView(metaView)
      root.addView(headerRow)

      innerRecycler.layoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT,
      )
      innerRecycler.layoutManager = innerLayoutManager
      innerRecycler.adapter = cardsAdapter
      // Holders move between shelves through this shared pool. Distinct view types per card kind
      // mean a pooled holder is reused only for a card of the same shape.
      innerRecycler.setRecycledViewPool(sharedCardPool)
      innerRecycler.itemAnimator = null
      innerRecycler.setHasFixedSize(false)
      // Keep more cards cached so re-scrolling a previously seen shelf
      // doesn't rebind them.
      innerRecycler.setItemViewCacheSize(8)
      innerRecycler.isHorizontalScrollBarEnabled = false
      innerRecycler.overScrollMode = View.OVER_SCROLL_NEVER
      // With clipToPadding false, cards scroll into the side padding instead of being cut off at
      // its edge.
      innerRecycler.clipToPadding = false
      innerRecycler.setPadding(
        dp(root.context, 24),
        0,
        dp(root.context, 24),
        0,
      )
      innerRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
      root.addView(innerRecycler)
    }
  }

  // ── Outer adapter ──────────────────────────────────────────────
  private inner class ShelfListAdapter : RecyclerView.Adapter<ShelfVH>() {
    /**
     * Stable ids come from shelf ids, so RecyclerView can match rows to the same shelf across
     * notifyDataSetChanged.
     */
    init { setHasStableIds(true) }

    override fun getItemId(position: Int): Long = stableStringId(shelves[position].id)

    override fun getItemCount(): Int = shelves.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShelfVH {
      val row = LinearLayout(parent.context)
      return ShelfVH(row)
    }

    /**
     * Points this row at a shelf and registers its inner adapter under that shelf id, where the
     * fast path of setShelvesJson finds it.
     */
    override fun onBindViewHolder(holder: ShelfVH, position: Int) {
      val shelf = shelves[position]
      holder.titleView.text = shelf.title
      holder.metaView.text = shelf.meta
      // A recycled holder may still be registered under the shelf it showed before.
      innerAdaptersByShelf.values.removeAll { it === holder.cardsAdapter }
      innerAdaptersByShelf[shelf.id] = holder.cardsAdapter
      // A full rebind resets the inner list to this shelf's cards, even when the holder showed a
      // different shelf before.
      holder.cardsAdapter.bindShelf(shelf)
      // Set semantics make re-adding a holder that is already tracked harmless.
      boundHolders.add(holder)
    }

    override fun onViewRecycled(holder: ShelfVH) {
      // The inner adapter stays registered in `innerAdaptersByShelf`;
      // its entry is replaced when the holder is bound again. We just
      // stop tracking the recycled VH for header-text updates.
      boundHolders.remove(holder)
      super.onViewRecycled(holder)
    }
  }

  // ── Inner adapter (cards within a shelf) ───────────────────────
  private inner class ShelfCardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The listeners receive `shelf` so they can report its id and read hasMore. `cards` is the
     * list that adapter positions index into.
     */
    private var shelf: HomeShelfData? = null
    private var cards: List<HomeShelfCard> = emptyList()

    init { setHasStableIds(true) }

    /**
     * Replaces everything; used when a row is bound, possibly to a different shelf than before.
     */
    fun bindShelf(next: HomeShelfData) {
      shelf = next
      cards = next.cards
      notifyDataSetChanged()
    }

    /**
     * Applies new data for the same shelf. Example: previous [a,b,c] and next [a,b',c,d], where b'
     * has a new title, notify a change at 1 and one insertion at 3. Next [a,c] or [x,b,c] falls
     * back to a full reset.
     */
    fun updateShelf(next: HomeShelfData) {
      val prevCards = cards
      val nextCards = next.cards
      shelf = next
      // Fast path: at least as many cards and the same leading ids → patch in place.
      val sameHead = prevCards.isNotEmpty() && nextCards.size >= prevCards.size &&
        prevCards.indices.all { idx -> prevCards[idx].id == nextCards[idx].id }
      cards = nextCards
      if (sameHead) {
        // Notify only the positions whose card data changed, then the appended range.
        for (idx in prevCards.indices) {
          // Compares cards with their own equals, so only the positions that compare unequal are
          // rebound.
          if (prevCards[idx] != nextCards[idx]) {
            notifyItemChanged(idx, PAYLOAD_UPDATE)
          }
        }
        if (nextCards.size > prevCards.size) {
          notifyItemRangeInserted(prevCards.size, nextCards.size - prevCards.size)
        }
      } else {
        notifyDataSetChanged()
      }
    }

    override fun getItemId(position: Int): Long = stableStringId(cards[position].id)

    override fun getItemCount(): Int = cards.size

    /**
     * Any unknown kind renders as a poster, matching the "poster" default used during parsing.
     */
    override fun getItemViewType(position: Int): Int = when (cards[position].kind) {
      "channel" -> VIEW_TYPE_CHANNEL
      "show_all" -> VIEW_TYPE_SHOW_ALL
      "continue" -> VIEW_TYPE_CONTINUE
      else -> VIEW_TYPE_POSTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return when (viewType) {
        VIEW_TYPE_CHANNEL -> ChannelCardVH(LinearLayout(parent.context))
        VIEW_TYPE_CONTINUE -> ContinueCardVH(LinearLayout(parent.context))
        VIEW_TYPE_SHOW_ALL -> ShowAllCardVH(LinearLayout(parent.context))
        else -> PosterCardVH(LinearLayout(parent.context))
      }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
      // Payloads are ignored; the holder is always re-bound fully.
      onBindViewHolder(holder, position)
    }

    /**
     * Each holder stores the shelf and position on every bind. Its listeners, attached once when
     * the holder was created, then report the card it currently shows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val card = cards[position]
      val curShelf = shelf
      when (holder) {
        is PosterCardVH -> {
          holder.boundShelf = curShelf
          holder.boundPos = position
          holder.titleView.text = card.title
          holder.subView.text = card.subtitle
          if (card.badge.isNotEmpty()) {
            holder.ratingBadge.text = "★ ${card.badge}"
            holder.ratingBadge.visibility = View.VISIBLE
          } else {
            holder.ratingBadge.visibility = View.GONE
          }
          // Passes the image view, the fallback view, the possibly null URL and a target size to
          // PosterBitmapCache.
          PosterBitmapCache.bind(
            context,
            holder.posterImage,
            holder.fallbackView,
            card.imageUrl,
            dp(context, 136),
            dp(context, 170),
          )
          applyCardStyle(holder.root, holder.root.hasFocus())
        }
        is ChannelCardVH -> {
          holder.boundShelf = curShelf
          holder.boundPos = position
          holder.titleView.text = card.title
          holder.subView.text = card.subtitle
          if (card.badge.isNotEmpty()) {
            holder.badgeView.text = card.badge
            holder.badgeView.visibility = View.VISIBLE
          } else {
            holder.badgeView.visibility = View.GONE
          }
          // Builds initials from the first letters of up to two words, uppercased; a blank title
          // gives "TV". Example: "morning news channel" gives "MN".
          val initials = card.title
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString(separator = "") { it.first().uppercaseChar().toString() }
            .ifEmpty { "TV" }
          holder.badgeFallback.text = initials
          ChannelLogoCache.bind(
            holder.logoImage,
            holder.badgeFallback,
            card.imageUrl,
            dp(context, 44),
          )
          applyCardStyle(holder.root, holder.root.hasFocus())
        }
        is ContinueCardVH -> {
          holder.boundShelf = curShelf
          holder.boundPos = position
          holder.titleView.text = card.title
          holder.subView.text = card.subtitle
          // The lower bound 4 keeps a sliver of fill visible even at 0 percent.
          val progress = card.progressPct.coerceIn(4, 100)
          // The track width is known only after layout, so the fill is sized in a posted task.
          // Example: a track 200 wide at 35 percent gives a fill width of 70. A zero width skips
          // the update.
          holder.track.post {
            val totalW = holder.track.width
            if (totalW > 0) {
              val params = holder.fill.layoutParams as FrameLayout.LayoutParams
              params.width = totalW * progress / 100
              holder.fill.layoutParams = params
            }
          }
          applyCardStyle(holder.root, holder.root.hasFocus())
        }
        is ShowAllCardVH -> {
          holder.boundShelf = curShelf
          holder.boundPos = position
          // An empty title shows "Show all".
          holder.labelView.text = card.title.ifEmpty { "Show all" }
          applyCardStyle(holder.root, holder.root.hasFocus())
        }
      }
    }
  }

  /** kind=poster: 128dp × 214dp card. */
  private inner class PosterCardVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
    /**
     * The poster frame stacks the fallback text, then the image, then the rating badge, in that
     * order.
     */
    val posterFrame = FrameLayout(root.context)
    val fallbackView = TextView(root.context)
    val posterImage = ImageView(root.context)
    val ratingBadge = TextView(root.context)
    val titleView = TextView(root.context)
    val subView = TextView(root.context)

    /**
     * Null and -1 until the first bind. The listeners then return early, because getShelf gives
     * null.
     */
    var boundShelf: HomeShelfData? = null
    var boundPos: Int = -1

    init {
      root.layoutParams = RecyclerView.LayoutParams(
        dp(root.context, 128),
        dp(root.context, 214),
      ).apply { marginEnd = dp(root.context, 12) }
      root.orientation = VERTICAL
      root.setPadding(dp(root.context, 6), dp(root.context, 6), dp(root.context, 6), dp(root.context, 6))
      // Focusable by D-pad but not in touch mode, and clickable so the click listener receives
      // presses.
      root.isFocusable = true
      root.isFocusableInTouchMode = false
      root.isClickable = true

      val r = dp(root.context, 7).toFloat()
      posterFrame.layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        dp(root.context, 160),
      )
      posterFrame.background = roundedBg(TvPalette.SURFACE_ELEVATED, r)
      // Clip the poster image to the frame's rounded corners.
      posterFrame.clipToOutline = true
      posterFrame.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
          if (view == null || outline == null) return
          outline.setRoundRect(0, 0, view.width, view.height, r)
        }
      }

      fallbackView.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      fallbackView.gravity = Gravity.CENTER
      fallbackView.text = "FILM"
      fallbackView.textSize = 11f
      fallbackView.typeface = TvFonts.semiBold(root.context)
      fallbackView.setTextColor(TvPalette.TEXT_MUTED)
      posterFrame.addView(fallbackView)

      posterImage.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      posterImage.scaleType = ImageView.ScaleType.CENTER_CROP
      posterFrame.addView(posterImage)

      ratingBadge.layoutParams = FrameLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.END,
      ).apply {
        marginEnd = dp(root.context, 6)
        bottomMargin = dp(root.context, 6)
      }
      ratingBadge.background = roundedBg(Color.parseColor("#E00C0B0A"), dp(root.context, 5).toFloat())
      ratingBadge.setPadding(dp(root.context, 6), dp(root.context, 2), dp(root.context, 6), dp(root.context, 2))
      ratingBadge.textSize = 10f
      ratingBadge.typeface = TvFonts.bold(root.context)
      ratingBadge.fontFeatureSettings = "tnum"
      ratingBadge.setTextColor(TvPalette.STAR)
      ratingBadge.visibility = View.GONE
      posterFrame.addView(ratingBadge)
      root.addView(posterFrame)

      titleView.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(root.context, 5)
      }
      titleView.textSize = 12f
      titleView.typeface = TvFonts.bold(root.context)
      titleView.setTextColor(TvPalette.TEXT_PRIMARY)
      titleView.isSingleLine = true
      titleView.ellipsize = TextUtils.TruncateAt.END
      titleView.includeFontPadding = false
      root.addView(titleView)

      subView.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(root.context, 2)
      }
      subView.textSize = 10.5f
      subView.typeface = TvFonts.regular(root.context)
      subView.fontFeatureSettings = "tnum"
      subView.setTextColor(TvPalette.TEXT_MUTED)
      subView.isSingleLine = true
      subView.ellipsize = TextUtils.TruncateAt.END
      subView.includeFontPadding = false
      root.addView(subView)

      attachCardListeners(root, getShelf = { boundShelf }, getPos = { boundPos })
    }
  }

  /** kind=channel: 176dp × 138dp station card. */
  private inner class ChannelCardVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
    /**
     * The logo image sits centered over the initials fallback at the same size, so either one can
     * fill the slot.
     */
    val logoStage = FrameLayout(root.context)
    val logoImage = ImageView(root.context)
    val badgeFallback = TextView(root.context)
    val titleView = TextView(root.context)
    val badgeView = TextView(root.context)
    val subView = TextView(root.context)
    val footRow = LinearLayout(root.context)

    var boundShelf: HomeShelfData? = null
    var boundPos: Int = -1

    init {
      root.layoutParams = RecyclerView.LayoutParams(
        dp(root.context, 176),
        dp(root.context, 138),
      ).apply { marginEnd = dp(root.context, 12) }
      root.orientation = VERTICAL
      root.setPadding(dp(root.context, 10), dp(root.context, 10), dp(root.context, 10), dp(root.context, 10))
      root.isFocusable = true
      root.isFocusableInTouchMode = false
      root.isClickable = true

      logoStage.layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        dp(root.context, 72),
      )
      logoStage.background = roundedBg(TvPalette.SURFACE_ELEVATED, dp(root.context, 8).toFloat())

      badgeFallback.layoutParams = FrameLayout.LayoutParams(
        dp(root.context, 44),
        dp(root.context, 44),
        Gravity.CENTER,
      )
      badgeFallback.gravity = Gravity.CENTER
      badgeFallback.textSize = 13f
      badgeFallback.typeface = TvFonts.bold(root.context)
      badgeFallback.setTextColor(TvPalette.TEXT_SECONDARY)
      logoStage.addView(badgeFallback)

      logoImage.layoutParams = FrameLayout.LayoutParams(
        dp(root.context, 44),
        dp(root.context, 44),
        Gravity.CENTER,
      )
      logoImage.scaleType = ImageView.ScaleType.FIT_CENTER
      logoStage.addView(logoImage)
      root.addView(logoStage)

      titleView.layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(root.context, 6) }
      titleView.textSize = 13f
      titleView.typeface = TvFonts.bold(root.context)
      titleView.setTextColor(TvPalette.TEXT_PRIMARY)
      titleView.isSingleLine = true
      titleView.ellipsize = TextUtils.TruncateAt.END
      titleView.includeFontPadding = false
      root.addView(titleView)

      footRow.orientation = HORIZONTAL
      footRow.gravity = Gravity.CENTER_VERTICAL
      footRow.layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(root.context, 4) }

      // The subtitle takes the remaining width and ellipsizes, so the badge keeps its natural size
      // at the end of the row.
      subView.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
      subView.textSize = 11f
      subView.typeface = TvFonts.regular(root.context)
      subView.fontFeatureSettings = "tnum"
      subView.setTextColor(TvPalette.TEXT_MUTED)
      subView.isSingleLine = true
      subView.ellipsize = TextUtils.TruncateAt.END
      subView.includeFontPadding = false
      footRow.addView(subView)

      badgeView.textSize = 9.5f
      badgeView.typeface = TvFonts.semiBold(root.context)
      badgeView.fontFeatureSettings = "tnum"
      badgeView.setTextColor(TvPalette.TEXT_MUTED)
      badgeView.setPadding(dp(root.context, 5), dp(root.context, 1), dp(root.context, 5), dp(root.context, 1))
      badgeView.background = roundedBg(Color.TRANSPARENT, dp(root.context, 4).toFloat(), 1, TvPalette.BORDER_SUBTLE)
      badgeView.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
        marginStart = dp(root.context, 6)
      }
      footRow.addView(badgeView)
      root.addView(footRow)

      attachCardListeners(root, getShelf = { boundShelf }, getPos = { boundPos })
    }
  }

  /** kind=continue: 224dp wide progress card. */
  private inner class ContinueCardVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
    /**
     * `fill` is a child of `track`; its width is set at bind time as a share of the track width.
     */
    val titleView = TextView(root.context)
    val subView = TextView(root.context)
    val track = FrameLayout(root.context)
    val fill = View(root.context)

    var boundShelf: HomeShelfData? = null
    var boundPos: Int = -1

    init {
      root.layoutParams = RecyclerView.LayoutParams(
        dp(root.context, 224),
        dp(root.context, 86),
      ).apply { marginEnd = dp(root.context, 12) }
      root.orientation = VERTICAL
      root.gravity = Gravity.CENTER_VERTICAL
      root.setPadding(dp(root.context, 12), dp(root.context, 12), dp(root.context, 12), dp(root.context, 12))
      root.isFocusable = true
      root.isFocusableInTouchMode = false
      root.isClickable = true

      titleView.textSize = 13f
      titleView.typeface = TvFonts.bold(root.context)
      titleView.setTextColor(TvPalette.TEXT_PRIMARY)
      titleView.isSingleLine = true
      titleView.ellipsize = TextUtils.TruncateAt.END
      titleView.includeFontPadding = false
      root.addView(titleView)

      subView.layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(root.context, 4) }
      subView.textSize = 11f
      subView.typeface = TvFonts.regular(root.context)
      subView.fontFeatureSettings = "tnum"
      subView.setTextColor(TvPalette.TEXT_MUTED)
      subView.isSingleLine = true
      subView.ellipsize = TextUtils.TruncateAt.END
      subView.includeFontPadding = false
      root.addView(subView)

      track.layoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        dp(root.context, 4),
      ).apply { topMargin = dp(root.context, 10) }
      track.background = roundedBg(TvPalette.PROGRESS_TRACK, dp(root.context, 2).toFloat())
      // Starts at zero width; only the bind code widens it.
      fill.layoutParams = FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT)
      fill.background = roundedBg(TvPalette.ACCENT, dp(root.context, 2).toFloat())
      track.addView(fill)
      root.addView(track)

      attachCardListeners(root, getShelf = { boundShelf }, getPos = { boundPos })
    }
  }

  /** kind=show_all: 140dp wide lane entry. */
  private inner class ShowAllCardVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
    /**
     * A single centered label, whose text is filled in at bind time.
     */
    val labelView = TextView(root.context)

    var boundShelf: HomeShelfData? = null
    var boundPos: Int = -1

    init {
      root.layoutParams = RecyclerView.LayoutParams(
        dp(root.context, 140),
        dp(root.context, 138),
      ).apply { marginEnd = dp(root.context, 12) }
      root.orientation = VERTICAL
      root.gravity = Gravity.CENTER
      root.isFocusable = true
      root.isFocusableInTouchMode = false
      root.isClickable = true

      labelView.textSize = 14f
      labelView.typeface = TvFonts.bold(root.context)
      labelView.setTextColor(TvPalette.TEXT_PRIMARY)
      labelView.gravity = Gravity.CENTER
      root.addView(labelView)

      // Show-all cards send the same events as other cards, with kind "show_all" in the payload.
      attachCardListeners(root, getShelf = { boundShelf }, getPos = { boundPos })
    }
  }
}
