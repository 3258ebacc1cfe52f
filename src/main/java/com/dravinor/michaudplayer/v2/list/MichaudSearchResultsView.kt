/*
 * Shows search results as a native RecyclerView inside an Expo view, reading rows from a JSON prop
 * and sending focus, press, edge-navigation and pagination events back through EventDispatchers.
 * setItemsJson parses rows into items, which the span lookup, view types, key guards and focus
 * helpers all read by position. Appends that keep the existing ids and kinds are applied row by
 * row; any other change resets the adapter. Focus requests arrive as focusItemId plus a nonce and
 * wait until rows exist and the list is focusable. Four holder types share one pattern: each reads
 * its position when an event happens and calls back into this view.
 */
package com.dravinor.michaudplayer.v2.list

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray

/**
 * Native RecyclerView search results grid.
 *
 * ### Row model
 *
 * Every flat item has a [SearchResultRowData] with a `kind` discriminator:
 * - `"header"` — non-focusable section label with an accent bar and a count pill.
 *   Spans the full grid row.
 * - `"channel"` — wide card with logo / initials art.
 * - `"movie"` / `"series"` in `layoutMode = "grid"` — compact poster card.
 * - `"more"` — focusable full-width row with a label and chevron.
 *
 * ### Column mapping (grid mode, 4 columns)
 *
 * | kind    | spanSize |
 * |---------|----------|
 * | header  | 4        |
 * | more    | 4        |
 * | movie   | 1        |
 * | series  | 1        |
 * | other   | 2        |
 *
 * ### Navigation
 *
 * - D-pad left from column 0 → fires [onNavigateLeft].
 * - D-pad up with no focusable item above → fires [onNavigateUp], unless top focus
 *   is trapped (see [setAllowNavigateUpAtTop]).
 */
@SuppressLint("ViewConstructor")
class MichaudSearchResultsView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext) {

    /**
     * Opts this ExpoView into the normal Android measure and layout pass, so the RecyclerView can
     * size and place the rows it creates itself.
     */
    override val shouldUseAndroidLayout = true

    /** Emitted whenever a result row gains focus. */
    private val onItemFocus by EventDispatcher()

    /** Emitted when the user presses OK / Enter on a result. */
    private val onItemPress by EventDispatcher()

    /** Emitted when D-pad left is pressed at column 0. */
    private val onNavigateLeft by EventDispatcher()

    /**
     * Emitted when D-pad up is pressed on an item with no focusable item above it
     * and top focus is not trapped.
     */
    private val onNavigateUp by EventDispatcher()

    /**
     * Emitted when a row within the last 14 items gains focus and `hasMore` is true.
     */
    private val onNeedMore by EventDispatcher()

    /**
     * Current rows in display order. Span sizes, view types, key guards and focus targets all
     * index into this list, so it is only replaced in setItemsJson, and each replacement is
     * followed by the matching adapter notification.
     */
    private var items: List<SearchResultRowData> = emptyList()
    /**
     * Raw JSON from the last setItemsJson call; an identical string returns before parsing, so a
     * re-sent prop does no work.
     */
    private var lastItemsJson = ""
    /**
     * Always either "list" or "grid", because setLayoutMode maps every other value to "grid".
     */
    private var layoutMode = "grid"
    /**
     * Mirrors setListFocusable; while false, focus requests stay pending and
     * onRequestFocusInDescendants declines focus.
     */
    private var listFocusable = true
    /**
     * Set by setHasMore; onNeedMore can only fire while this is true.
     */
    private var hasMore = false
    /**
     * Id that focus requests should land on; it is read only when a target is resolved, and an
     * empty value means the first non-header row.
     */
    private var focusItemId = ""

    /** Focus request nonce waiting until a target row is available. */
    private var pendingFocusNonce = 0
    /**
     * Last nonce that actually moved focus; setFocusRequestNonce ignores the same value if it is
     * sent again.
     */
    private var lastHandledFocusNonce = 0

    /** Last `loadedCount` sent via [onNeedMore] to prevent duplicate events. */
    private var lastNeedMoreCount = -1

    /**
     * Called from every focusable holder's focus listener. It emits onItemFocus, then fires
     * onNeedMore once per list size when focus is within the last 14 rows. Example: with 50 rows
     * and hasMore set, focusing any index from 36 to 49 sends loadedCount 50 once; later focus in
     * that range is silent until the list grows, because lastNeedMoreCount stays 50.
     */
    private fun handleItemFocused(pos: Int) {
        // Holders may report a fallback position that is no longer valid, so out-of-range values
        // are dropped instead of indexing past the list.
        if (pos < 0 || pos >= items.size) return
        val row = items[pos]
        onItemFocus(mapOf("itemId" to row.id, "kind" to row.kind, "index" to pos))
        // The guard compares against the size. When the append path grows items the guard re-arms
        // without a reset, while a same-size refresh leaves it in place.
        if (hasMore && pos >= items.size - 14 && lastNeedMoreCount != items.size) {
            lastNeedMoreCount = items.size
            onNeedMore(mapOf("loadedCount" to items.size))
        }
    }

    /**
     * Installs a key listener on a row that holds D-pad left and up at the list's edges and
     * reports them as navigation events. getPos is called when the key arrives, because holders
     * are recycled and their position changes after binding.
     */
    private fun attachLeftKeyGuard(view: View, getPos: () -> Int) {
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Left from the first column is consumed even on auto-repeat, so holding left never
            // moves focus out of the list. The event itself is emitted only on the first press,
            // where repeatCount is 0.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && isLeftmostColumn(getPos())) {
                val pos = getPos()
                if (event.repeatCount == 0 && pos in items.indices) {
                    val r = items[pos]
                    onNavigateLeft(mapOf("itemId" to r.id, "kind" to r.kind, "index" to pos))
                }
                return@setOnKeyListener true
            }
            // When top focus is trapped this branch is skipped and the key goes back unconsumed to
            // the normal focus search.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !layoutManager.trapTopFocus) {
                val pos = getPos()
                // When the layout manager reports nothing focusable above, the key is consumed and
                // onNavigateUp is sent once per press, following the same rule as the left edge.
                if (!layoutManager.hasFocusableAbove(pos)) {
                    if (event.repeatCount == 0 && pos in items.indices) {
                        val r = items[pos]
                        onNavigateUp(mapOf("itemId" to r.id, "kind" to r.kind, "index" to pos))
                    }
                    return@setOnKeyListener true
                }
            }
            // Any other key, or an edge condition that isn't met, is left to RecyclerView's normal
            // focus handling.
            false
        }
    }

    /**
     * Span-aware left-column check: in list mode every row is leftmost; in grid mode
     * a row is leftmost when its span index is 0.
     */
    private fun isLeftmostColumn(pos: Int): Boolean {
        // Out-of-range positions are never leftmost, so a stale position lets the key fall
        // through.
        if (pos < 0 || pos >= items.size) return false
        if (layoutMode == "list") return true // vertical stack — every card is leftmost
        // Clamps a zero span count before querying the lookup. Example in grid mode, with a header
        // at 0 followed by five movies: positions 1 and 5 have span index 0 and positions 2 to 4
        // do not. Wide cards, which take 2 spans, start at index 0 or 2.
        val span = layoutManager.spanCount.coerceAtLeast(1)
        return layoutManager.spanSizeLookup.getSpanIndex(pos, span) == 0
    }

    /**
     * Predicate given to SearchGridLayoutManager. It is true for in-range rows that are not
     * headers, which are the same rows the holders make focusable.
     */
    private val layoutManager = SearchGridLayoutManager(context, 4) { pos ->
        pos in items.indices &&
                items[pos].kind != "header"
    }

    /**
     * Adapter over items; it must be declared before recyclerView, whose initializer reads it.
     */
    private val adapter = SearchAdapter()

    /**
     * Fills this view. Kotlin runs property initializers in declaration order, so layoutManager
     * and adapter already exist when this block assigns them.
     */
    private val recyclerView = RecyclerView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        this.layoutManager = this@MichaudSearchResultsView.layoutManager
        adapter = this@MichaudSearchResultsView.adapter
        // No item animator, so change and insert notifications take effect without animations.
        itemAnimator = null
        // Keeps up to 20 off-screen holders bound, so scrolling back a short way with the D-pad
        // reuses them without rebinding.
        setItemViewCacheSize(20)
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // With clipToPadding off, rows scroll through the padding instead of being cut at it, and
        // the bottom padding leaves room after the last row.
        clipToPadding = false
        setPadding(0, dp(context, 2), 0, dp(context, 28))
        // Rows get focus before the RecyclerView itself; setListFocusable switches this to
        // blocking.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    init {
        // This view lays out as a vertical LinearLayout whose only child is the RecyclerView.
        orientation = VERTICAL

        // The lookup reads layoutMode and items each time it runs, so both must be updated before
        // the adapter is notified. With 4 spans, four posters or two wide cards fill one grid
        // line, and a header or "more" row always starts a new line because it needs all four
        // spans.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // List mode: a single span, so every card spans the full width.
                if (layoutMode == "list") return 1
                // A position outside items gets a half-line span instead of indexing past the
                // list.
                if (position !in items.indices) return 2
                // Grid mode: header and "more" rows span the full width,
                // movie / series take one column, everything else two.
                return when (items[position].kind) {
                    "header"  -> 4
                    "movie"   -> 1
                    "series"  -> 1
                    "more"    -> 4
                    else      -> 2
                }
            }
        }

        addView(recyclerView)
    }

    // ── Prop setters ──────────────────────────────────────────────────────────

    fun setItemsJson(jsonStr: String) {
        if (jsonStr == lastItemsJson) return
        lastItemsJson = jsonStr

        // Entries that are not objects, or whose id is missing or empty, are skipped. A missing
        // kind defaults to "channel", other text fields default to empty, and an empty imageUrl
        // becomes null.
        val parsed = mutableListOf<SearchResultRowData>()
        // Parse errors are swallowed. Rows parsed before a failure are kept, and if the array
        // itself can't be parsed the list becomes empty, which then takes the full reset path.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id", "")
                if (id.isEmpty()) continue
                parsed.add(
                    SearchResultRowData(
                        id = id,
                        kind = obj.optString("kind", "channel"),
                        title = obj.optString("title", ""),
                        subtitle = obj.optString("subtitle", ""),
                        badge = obj.optString("badge", ""),
                        meta = obj.optString("meta", ""),
                        nowText = obj.optString("nowText", ""),
                        nextText = obj.optString("nextText", ""),
                        imageUrl = obj.optString("imageUrl", "").ifEmpty { null },
                    ),
                )
            }
        } catch (_: Throwable) {}

        // Snapshot of the previous rows, so the append test below can compare them by position.
        val old = items

        // ── Append path: existing rows keep their ids and kinds ───────────────────
        // Refresh changed rows and insert the new tail instead of rebinding everything.
        val isBatchAppend = old.isNotEmpty() &&
            parsed.size >= old.size &&
            (0 until old.size).all { old[it].id == parsed[it].id && old[it].kind == parsed[it].kind }

        // The append path is taken only when the old list is non-empty and, by id and kind, is a
        // prefix of the new one. Example: old [a, b] and new [a, b', c], where b' differs only in
        // title: position 1 gets notifyItemChanged and position 2 one insert, so a's holder and
        // focus stay put.
        if (isBatchAppend) {
            // items is replaced before notifying, so the adapter binds the new rows.
            // lastNeedMoreCount is kept here and is re-armed by size growth alone.
            items = parsed
            for (idx in 0 until old.size) {
                val oldItem = old[idx]
                val newItem = parsed[idx]

                // Compares rows with equals; an unchanged row gets no notification.
                if (oldItem != newItem) {
                    // The payload marks a partial change, but the adapter's payload overload still
                    // does a full bind.
                    adapter.notifyItemChanged(idx, MichaudSearchResultsView.PAYLOAD_UPDATE)
                }
            }
            val insertCount = parsed.size - old.size
            if (insertCount > 0) adapter.notifyItemRangeInserted(old.size, insertCount)
            // The new tail may contain the target of a deferred focus request.
            applyPendingFocusIfReady()
            return
        }

        // ── Full reset path: non-append structural change ─────────────────────────
        val preserveFocus = recyclerView.hasFocus()
        // Full reset: used for the first load, for a shorter list, and for any id or kind change
        // in the old prefix. preserveFocus was sampled before items changed.
        items = parsed
        lastNeedMoreCount = -1 // reset pagination guard when we get a fresh batch
        adapter.notifyDataSetChanged()
        // If a request is still waiting afterwards, the keep-focus step below is skipped. If a
        // pending request was just applied, both posted moves target the same index from
        // resolveTargetIndex.
        applyPendingFocusIfReady()
        if (preserveFocus && pendingFocusNonce == 0 && listFocusable && items.isNotEmpty()) {
            val keep = resolveTargetIndex()
            // Focus is moved by posting to the RecyclerView's queue rather than inline during the
            // prop update.
            if (keep >= 0) recyclerView.post { layoutManager.focusPositionPreservingScroll(recyclerView, keep) }
        }
    }

    /**
     * Switches between a one-column list and the 4-column grid. View types depend on layoutMode,
     * because movie and series rows become poster cards only in grid mode, so every row is
     * rebound. If the list had focus, focus is moved back to the focusItemId row or to the first
     * non-header row.
     */
    fun setLayoutMode(mode: String) {
        // Any value other than "list" selects grid, so an unknown mode does nothing while already
        // in grid.
        val next = if (mode == "list") "list" else "grid"
        if (next == layoutMode) return
        val keepFocus = recyclerView.hasFocus()
        layoutMode = next
        // List mode uses a single span; grid uses 4 spans.
        layoutManager.spanCount = if (next == "list") 1 else 4
        // Re-bind every row so view types and spans update for the new mode.
        adapter.notifyDataSetChanged()
        if (keepFocus && listFocusable && items.isNotEmpty()) {
            val keep = resolveTargetIndex()
            if (keep >= 0) {
                recyclerView.post { layoutManager.focusPositionPreservingScroll(recyclerView, keep) }
            }
        }
    }

    /**
     * Only stores the id; focus moves when a nonce, a data reset or a mode change next resolves
     * the target.
     */
    fun setFocusItemId(itemId: String) {
        focusItemId = itemId
    }

    /**
     * Stored inverted as the layout manager's trapTopFocus flag, which the key guard checks before
     * emitting onNavigateUp.
     */
    fun setAllowNavigateUpAtTop(allow: Boolean) {
        layoutManager.trapTopFocus = !allow
    }

    /**
     * Each new positive nonce is one focus request. If the list is focusable and has a non-header
     * row, focus moves now and the nonce is recorded as handled; otherwise the nonce is parked for
     * applyPendingFocusIfReady. A handled nonce sent again is ignored, but a nonce that is still
     * pending is checked again.
     */
    fun setFocusRequestNonce(nonce: Int) {
        if (nonce <= 0 || nonce == lastHandledFocusNonce) return
        val index = resolveTargetIndex()
        if (listFocusable && index >= 0) {
            lastHandledFocusNonce = nonce
            pendingFocusNonce = 0
            // Unlike the deferred paths, this moves focus synchronously.
            layoutManager.focusPositionPreservingScroll(recyclerView, index)
        } else {
            pendingFocusNonce = nonce
        }
    }

    fun setListFocusable(focusable: Boolean) {
        listFocusable = focusable
        // Blocking descendants stops every row from taking focus.
        recyclerView.descendantFocusability =
            if (focusable) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The RecyclerView itself is kept non-focusable in both states, so focus never parks on
        // the container.
        recyclerView.isFocusable = false
        // Turning focus back on delivers any request that arrived while rows were blocked.
        if (focusable) applyPendingFocusIfReady()
    }

    /**
     * Tells the view whether more items are expected. When true and the user
     * approaches the end of the list, [onNeedMore] fires.
     */
    fun setHasMore(more: Boolean) {
        // Whether more rows can be requested; handleItemFocused reads this before sending
        // onNeedMore.
        hasMore = more
        // Reset the guard when hasMore turns off so a future enable cycle works.
        if (!more) lastNeedMoreCount = -1
    }

    /**
     * Called when focus enters this view from outside, and sends it to the target row rather than
     * to whichever child the framework would pick. Returning false while blocked or empty lets the
     * search go elsewhere. Example: with [header, c1, m1] and no focusItemId, focus lands on c1 at
     * index 1.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (!listFocusable || items.isEmpty()) return false
        val index = resolveTargetIndex()
        // A list of only headers has no target, so the default descendant search runs.
        if (index < 0) return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        val holder = recyclerView.findViewHolderForAdapterPosition(index)
        // An attached, focusable target row takes focus directly. Otherwise the layout manager is
        // asked to bring the target in, and true is returned either way.
        if (holder?.itemView?.isFocusable == true && holder.itemView.requestFocus()) {
            return true
        }
        layoutManager.focusPositionPreservingScroll(recyclerView, index)
        return true
    }

    /**
     * Delivers a parked request once rows exist, the list is focusable and a non-header target
     * exists. It runs after data changes and when focusability is restored. The nonce is marked
     * handled before the posted move runs, so the same prop can't queue a second move.
     */
    private fun applyPendingFocusIfReady() {
        if (pendingFocusNonce <= 0 || !listFocusable || items.isEmpty()) return
        val index = resolveTargetIndex()
        if (index < 0) return
        val nonce = pendingFocusNonce
        pendingFocusNonce = 0
        lastHandledFocusNonce = nonce
        recyclerView.post {
            layoutManager.focusPositionPreservingScroll(recyclerView, index)
        }
    }

    /**
     * Finds where focus should go: the first non-header row whose id equals focusItemId, otherwise
     * the first non-header row, otherwise -1. Headers are excluded because they can't take focus.
     * Example: with [header, c1, m1], focusItemId "m1" gives 2 and an unknown id gives 1.
     */
    private fun resolveTargetIndex(): Int {
        if (items.isEmpty()) return -1
        val id = focusItemId
        if (id.isNotEmpty()) {
            val index = items.indexOfFirst { it.id == id && it.kind != "header" }
            if (index >= 0) return index
        }
        return items.indexOfFirst { it.kind != "header" }
    }

    // ── Constants ─────────────────────────────────────────────────────────────

    companion object {
        /**
         * View type codes from getItemViewType. PAYLOAD_UPDATE marks in-place row refreshes sent
         * by the append path.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_MORE = 1
        private const val TYPE_POSTER_CARD = 2
        private const val TYPE_RICH_CARD = 3
        private const val PAYLOAD_UPDATE = "update"
    }

    // ── Header ViewHolder ─────────────────────────────────────────────────────
    // A non-focusable row spanning all 4 grid columns that labels a content section.
    // Layout: [3dp×16dp accent bar] [title] [pill badge]

    private inner class HeaderVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        val bar = View(context)
        val titleView = TextView(context)
        val countBadge = TextView(context)

        init {
            // Grid layout params, so the margins apply inside the grid cell; the span lookup gives
            // headers all 4 spans.
            root.layoutParams = GridLayoutManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply {
                leftMargin = dp(context, 4)
                rightMargin = dp(context, 4)
                topMargin = dp(context, 10)
                bottomMargin = dp(context, 6)
            }
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            // Neither focusable nor clickable, so D-pad focus search passes over section labels.
            // resolveTargetIndex and the layout manager predicate skip headers for the same
            // reason.
            root.isFocusable = false
            root.isClickable = false

            // Accent bar — 3×16dp rounded pill
            bar.layoutParams = LinearLayout.LayoutParams(
                dp(context, 3), dp(context, 16),
            ).apply { marginEnd = dp(context, 8) }
            bar.background = roundedBg(TvPalette.ACCENT, dp(context, 2).toFloat())
            root.addView(bar)

            // Zero width with weight 1 lets the title take the remaining space and pushes the
            // count pill to the end.
            titleView.layoutParams = LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f,
            )
            titleView.textSize = 14f
            titleView.typeface = TvFonts.bold(context)
            titleView.setTextColor(TvPalette.TEXT_PRIMARY)
            titleView.includeFontPadding = false
            root.addView(titleView)

            countBadge.textSize = 11.5f
            countBadge.typeface = TvFonts.semiBold(context)
            // The tnum font feature selects tabular digits, so counts keep a fixed width.
            countBadge.fontFeatureSettings = "tnum"
            countBadge.setTextColor(TvPalette.TEXT_ACCENT)
            countBadge.setPadding(
                dp(context, 8), dp(context, 2), dp(context, 8), dp(context, 2),
            )
            countBadge.background = roundedBg(
                TvPalette.ACCENT_SOFT, dp(context, 99).toFloat(), 1, TvPalette.BORDER_SUBTLE,
            )
            root.addView(countBadge)
        }

        fun bind(row: SearchResultRowData) {
            titleView.text = row.title
            // An empty badge sets the pill to GONE so it takes no space. Both branches set
            // visibility, so a recycled holder never keeps a stale pill.
            if (row.badge.isNotEmpty()) {
                countBadge.text = row.badge
                countBadge.visibility = View.VISIBLE
            } else {
                countBadge.visibility = View.GONE
            }
        }
    }

    // ── "More" row ViewHolder ─────────────────────────────────────────────────
    // Focusable full-width row with a label and a chevron.
    // Pressing it emits onItemPress with the row's kind.

    private inner class MoreVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        val labelView = TextView(context)
        val chevronView = TextView(context)
        /**
         * Position from the last bind; it is used when bindingAdapterPosition is NO_POSITION, for
         * example while adapter updates are pending.
         */
        var boundPos = -1

        init {
            root.layoutParams = GridLayoutManager.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(context, 42),
            ).apply {
                leftMargin = dp(context, 4)
                rightMargin = dp(context, 4)
                bottomMargin = dp(context, 10)
            }
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            root.setPadding(dp(context, 14), 0, dp(context, 14), 0)
            // Takes D-pad focus but not focus in touch mode; presses go through the click
            // listener.
            root.isFocusable = true
            root.isFocusableInTouchMode = false
            root.isClickable = true

            labelView.layoutParams = LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f,
            )
            labelView.textSize = 12.5f
            labelView.typeface = TvFonts.semiBold(context)
            labelView.fontFeatureSettings = "tnum"
            labelView.setTextColor(TvPalette.TEXT_ACCENT)
            labelView.includeFontPadding = false
            root.addView(labelView)

            chevronView.text = "›"
            chevronView.textSize = 16f
            chevronView.typeface = TvFonts.bold(context)
            chevronView.setTextColor(TvPalette.TEXT_ACCENT)
            root.addView(chevronView)

            // On focus the row restyles itself and reports through handleItemFocused, which also
            // drives pagination.
            root.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                applyStyle(hasFocus)
                if (hasFocus) handleItemFocused(pos)
            }

            // OK/Enter on a focused clickable view performs a click, and the click sends
            // onItemPress with the row's id, kind and index.
            root.setOnClickListener {
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                if (pos in items.indices) {
                    val row = items[pos]
                    onItemPress(mapOf("itemId" to row.id, "kind" to row.kind, "index" to pos))
                }
            }

            // The same position fallback as the listeners above, so edge keys work during pending
            // updates.
            attachLeftKeyGuard(root) { bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos }
        }

        /**
         * Rebuilds the background on each focus change: accent fill with the focus ring when
         * focused, an elevated surface with a subtle border otherwise.
         */
        fun applyStyle(hasFocus: Boolean) {
            root.background = roundedBg(
                if (hasFocus) TvPalette.ACCENT_FOCUS else TvPalette.SURFACE_ELEVATED,
                dp(context, 10).toFloat(),
                dp(context, 2),
                if (hasFocus) TvPalette.FOCUS_RING else TvPalette.BORDER_SUBTLE,
            )
        }

        fun bind(row: SearchResultRowData, pos: Int) {
            boundPos = pos
            labelView.text = row.title
            // Styles from the root's current focus, so a holder rebound while focused keeps its
            // focused look.
            applyStyle(root.hasFocus())
        }
    }

    // ── Poster grid card ViewHolder ───────────────────────────────────────────
    // Movie / series card for grid mode.
    // Layout: vertical — [poster box] [title] [subtitle]

    internal inner class PosterGridVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        val posterBox = FrameLayout(context)
        val fallbackText = TextView(context)
        val posterImage = ImageView(context)
        val badgeChip = TextView(context)
        val titleView = TextView(context)
        val subView = TextView(context)
        var boundPos = -1

        init {
            root.layoutParams = GridLayoutManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply {
                leftMargin = dp(context, 5)
                rightMargin = dp(context, 5)
                bottomMargin = dp(context, 10)
            }
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(
                dp(context, 8), dp(context, 8),
                dp(context, 8), dp(context, 9),
            )
            // Takes D-pad focus but not touch-mode focus; the click listener below reports
            // presses.
            root.isFocusable = true; root.isFocusableInTouchMode = false; root.isClickable = true

            // — Poster box: rounded surface clipped to its outline; ImageView fills it —
            val radius = dp(context, 8).toFloat()
            posterBox.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(context, 168),
            )
            posterBox.background = roundedBg(TvPalette.SURFACE_ELEVATED, radius)
            // Clipping to the rounded outline trims the poster's corners to the box. The provider
            // computes the outline from the view's current size, so it follows layout changes.
            posterBox.clipToOutline = true
            posterBox.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }

            // Content-type text fallback shown behind the poster image.
            fallbackText.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            )
            fallbackText.gravity = Gravity.CENTER
            fallbackText.textSize = 12f
            fallbackText.typeface = TvFonts.bold(context)
            fallbackText.setTextColor(TvPalette.TEXT_MUTED)
            // Added before the image, so FrameLayout draws the text underneath and a loaded poster
            // covers it.
            posterBox.addView(fallbackText)

            // ImageView fills the poster box.
            posterImage.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            )
            // CENTER_CROP fills the fixed-height box and crops whichever dimension overflows.
            posterImage.scaleType = ImageView.ScaleType.CENTER_CROP
            posterBox.addView(posterImage)

            // Badge chip pinned to the top-end corner of the poster.
            badgeChip.textSize = 9.5f
            badgeChip.typeface = TvFonts.bold(context)
            badgeChip.fontFeatureSettings = "tnum"
            badgeChip.setTextColor(TvPalette.TEXT_ON_ACCENT)
            badgeChip.setPadding(
                dp(context, 6), dp(context, 2),
                dp(context, 6), dp(context, 2),
            )
            badgeChip.background = roundedBg(TvPalette.ACCENT, dp(context, 5).toFloat())
            badgeChip.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ).apply {
                topMargin = dp(context, 6); marginEnd = dp(context, 6)
            }
            // Hidden until bind finds a non-empty badge.
            badgeChip.visibility = View.GONE
            // Added last, so the chip draws above the poster image.
            posterBox.addView(badgeChip)

            root.addView(posterBox)

            // — Title —
            titleView.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 7) }
            titleView.textSize = 12.5f
            titleView.typeface = TvFonts.bold(context)
            titleView.setTextColor(TvPalette.TEXT_PRIMARY)
            // Titles wrap to at most two lines and end in an ellipsis, so long names don't grow
            // the card without limit.
            titleView.maxLines = 2
            titleView.ellipsize = TextUtils.TruncateAt.END
            titleView.includeFontPadding = false
            root.addView(titleView)

            // — Subtitle —
            subView.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 3) }
            subView.textSize = 10.5f
            subView.typeface = TvFonts.regular(context)
            subView.setTextColor(TvPalette.TEXT_MUTED)
            subView.isSingleLine = true
            subView.ellipsize = TextUtils.TruncateAt.END
            subView.includeFontPadding = false
            root.addView(subView)

            // On focus the card restyles and reports through handleItemFocused, as in the other
            // focusable holders.
            root.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                applyCardStyle(hasFocus)
                if (hasFocus) handleItemFocused(pos)
            }

            root.setOnClickListener {
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                // Range check, because the fallback position may be stale once items has been
                // replaced.
                if (pos in items.indices) {
                    val row = items[pos]
                    onItemPress(mapOf("itemId" to row.id, "kind" to row.kind, "index" to pos))
                }
            }

            attachLeftKeyGuard(root) { bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos }
        }

        fun applyCardStyle(hasFocus: Boolean) {
            root.background = roundedBg(
                if (hasFocus) TvPalette.ACCENT_FOCUS else TvPalette.SURFACE,
                dp(context, 11).toFloat(),
                dp(context, 2),
                // Focus: accent ring. Unfocused: barely-visible border so the card reads as a tile.
                if (hasFocus) TvPalette.FOCUS_RING else TvPalette.BORDER_SUBTLE,
            )
        }

        fun bind(row: SearchResultRowData, pos: Int) {
            boundPos = pos
            titleView.text = row.title
            // Joins subtitle and meta with a middle dot when meta is set. Example: subtitle "2019"
            // and meta "Drama" give "2019 · Drama"; an empty meta shows the subtitle alone.
            subView.text =
                if (row.meta.isNotEmpty()) "${row.subtitle} · ${row.meta}" else row.subtitle
            if (row.badge.isNotEmpty()) {
                badgeChip.text = row.badge
                badgeChip.visibility = View.VISIBLE
            } else {
                badgeChip.visibility = View.GONE
            }

            // Show a content-type hint ("MOVIE" or "SERIES") as the placeholder,
            // then bind the poster through PosterBitmapCache.
            fallbackText.text = if (row.kind == "movie") "MOVIE" else "SERIES"

            // Any kind other than movie gets the SERIES label above; this holder is only created
            // for movie and series rows in grid mode. The image view, the fallback text, the
            // possibly null URL and two size values go to PosterBitmapCache.
            PosterBitmapCache.bind(
                context,
                posterImage,
                fallbackText,
                row.imageUrl,
                dp(context, 130),
                dp(context, 180),
            )

            // Restyles from current focus, so a rebound focused card keeps its ring.
            applyCardStyle(root.hasFocus())
        }
    }

    // ── Wide card ViewHolder ──────────────────────────────────────────────────
    // Used for channels, guide entries, and movies / series outside grid mode.
    //
    // ### Content types handled
    //
    // | row.kind          | artBox  | artImage               |
    // |-------------------|---------|------------------------|
    // | "guide"           | 40 × 40 | hidden, "EPG" label    |
    // | "movie"/"series"  | 38 × 52 | poster                 |
    // | other (channel)   | 42 × 42 | logo / initials        |

    internal inner class RichCardVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        // artBox holds both the text fallback and the optional image.
        val artBox = FrameLayout(context)
        val fallbackText = TextView(context)
        val artImage = android.widget.ImageView(context)

        val textCol = LinearLayout(context)
        val titleRow = LinearLayout(context)
        val titleView = TextView(context)
        val badgeView = TextView(context)
        val subView = TextView(context)
        val nowView = TextView(context)
        val nextView = TextView(context)
        val chevronView = TextView(context)

        /**
         * Position from the last bind, used when bindingAdapterPosition is unavailable.
         */
        var boundPos = -1

        init {
            // MATCH_PARENT fills whichever span size LayoutManager gives it (half or full row).
            root.layoutParams = GridLayoutManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply {
                leftMargin = dp(context, 5)
                rightMargin = dp(context, 5)
                bottomMargin = dp(context, 8)
            }
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            // Symmetric horizontal padding + equal vertical for a tight tile.
            root.setPadding(dp(context, 10), dp(context, 9), dp(context, 10), dp(context, 9))
            // Gives cards a minimum height when they carry only a title and subtitle.
            root.minimumHeight = dp(context, 70)
            root.isFocusable = true; root.isFocusableInTouchMode = false; root.isClickable = true

            // — Art box: surface-elevated fallback + optional thumbnail ImageView —
            // Starts at 42×42dp; width/height are updated per content type in [bind].
            val artRadius = dp(context, 6).toFloat()
            // Default size only. bind resets width and height for every kind, because one holder
            // type serves guide, channel and list-mode movie or series rows and is recycled
            // between them.
            artBox.layoutParams = LinearLayout.LayoutParams(
                dp(context, 42), dp(context, 42),
            ).apply { marginEnd = dp(context, 12) }
            artBox.background = roundedBg(TvPalette.SURFACE_ELEVATED, artRadius)
            artBox.clipToOutline = true
            artBox.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, artRadius)
                }
            }

            // Fallback text (initials or type label) shown behind the image.
            fallbackText.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            )
            fallbackText.gravity = Gravity.CENTER
            fallbackText.textSize = 10f
            fallbackText.typeface = TvFonts.bold(context)
            fallbackText.setTextColor(TvPalette.TEXT_SECONDARY)
            artBox.addView(fallbackText)

            // Thumbnail ImageView fills the art box; channel logos and
            // movie/series posters are bound here.
            artImage.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            )
            // Added after the fallback text, so a bound image draws over the initials or label.
            artBox.addView(artImage)

            root.addView(artBox)

            // — Text column: gravity=CENTER_VERTICAL centers content within the card —
            textCol.orientation = LinearLayout.VERTICAL
            textCol.gravity = Gravity.CENTER_VERTICAL
            // Zero width with weight 1 lets the text column take the space between the art and the
            // chevron.
            textCol.layoutParams = LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f,
            )

            // — Title row: [title ... ] [badge] —

            titleRow.orientation = LinearLayout.HORIZONTAL
            titleRow.gravity = Gravity.CENTER_VERTICAL
            titleRow.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            )

            titleView.layoutParams = LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f,
            )
            titleView.textSize = 13.5f
            titleView.typeface = TvFonts.bold(context)
            titleView.setTextColor(TvPalette.TEXT_PRIMARY)
            titleView.isSingleLine = true
            titleView.ellipsize = TextUtils.TruncateAt.END
            titleView.includeFontPadding = false
            titleRow.addView(titleView)

            // Badge chip — gone when empty.
            badgeView.textSize = 9.5f
            badgeView.typeface = TvFonts.semiBold(context)
            badgeView.fontFeatureSettings = "tnum"
            badgeView.setTextColor(TvPalette.TEXT_ACCENT)
            badgeView.setPadding(
                dp(context, 6), dp(context, 1),
                dp(context, 6), dp(context, 1),
            )
            badgeView.background = roundedBg(
                TvPalette.ACCENT_SOFT, dp(context, 4).toFloat(),
                1, TvPalette.BORDER_SUBTLE,
            )
            badgeView.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(context, 6) }
            // Hidden until bind finds a non-empty badge.
            badgeView.visibility = View.GONE
            titleRow.addView(badgeView)

            textCol.addView(titleRow)

            // — Subtitle line —
            subView.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 2) }
            subView.textSize = 11.5f
            subView.typeface = TvFonts.regular(context)
            subView.fontFeatureSettings = "tnum"
            subView.setTextColor(TvPalette.TEXT_MUTED)
            subView.isSingleLine = true
            subView.ellipsize = TextUtils.TruncateAt.END
            subView.includeFontPadding = false
            textCol.addView(subView)

            // — Now-playing line —
            nowView.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 3) }
            nowView.textSize = 11f
            nowView.typeface = TvFonts.semiBold(context)
            nowView.fontFeatureSettings = "tnum"
            nowView.setTextColor(TvPalette.TEXT_ACCENT)
            nowView.isSingleLine = true
            nowView.ellipsize = TextUtils.TruncateAt.END
            nowView.includeFontPadding = false
            // The now and next lines start hidden; bind shows each one only when the row carries
            // that text.
            nowView.visibility = View.GONE
            textCol.addView(nowView)

            // — Next-playing line —
            nextView.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 1) }
            nextView.textSize = 10.5f
            nextView.typeface = TvFonts.regular(context)
            nextView.fontFeatureSettings = "tnum"
            nextView.setTextColor(TvPalette.TEXT_MUTED)
            nextView.isSingleLine = true
            nextView.ellipsize = TextUtils.TruncateAt.END
            nextView.includeFontPadding = false
            nextView.visibility = View.GONE
            textCol.addView(nextView)

            root.addView(textCol)

            // — Chevron ›: subtle navigation affordance with a leading margin —

            chevronView.text = "›"
            chevronView.textSize = 16f
            chevronView.setTextColor(TvPalette.TEXT_MUTED)
            chevronView.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(context, 8) }
            root.addView(chevronView)

            // On focus the card restyles and reports through handleItemFocused, which also drives
            // onNeedMore.
            root.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                applyCardStyle(hasFocus)
                if (hasFocus) handleItemFocused(pos)
            }

            root.setOnClickListener {
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                if (pos in items.indices) {
                    val row = items[pos]
                    onItemPress(mapOf("itemId" to row.id, "kind" to row.kind, "index" to pos))
                }
            }

            attachLeftKeyGuard(root) { bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos }
        }

        // ── Focus / unfocus visual ────────────────────────────────────────────

        fun applyCardStyle(hasFocus: Boolean) {
            // Same focused and unfocused scheme as the poster card, with a slightly smaller corner
            // radius.
            root.background = roundedBg(
                if (hasFocus) TvPalette.ACCENT_FOCUS else TvPalette.SURFACE,
                dp(context, 10).toFloat(),
                dp(context, 2),
                if (hasFocus) TvPalette.FOCUS_RING else TvPalette.BORDER_SUBTLE,
            )
        }

        // ── Bind ─────────────────────────────────────────────────────────────

        fun bind(row: SearchResultRowData, pos: Int) {
            boundPos = pos
            titleView.text = row.title

            // Subtitle: append `meta` after `subtitle` when present.
            subView.text =
                if (row.meta.isNotEmpty()) "${row.subtitle} · ${row.meta}" else row.subtitle

            // Badge chip
            if (row.badge.isNotEmpty()) {
                badgeView.text = row.badge
                badgeView.visibility = View.VISIBLE
            } else {
                badgeView.visibility = View.GONE
            }

            // Now-playing/next-playing lines.
            if (row.nowText.isNotEmpty()) {
                nowView.text = row.nowText
                nowView.visibility = View.VISIBLE
            } else {
                nowView.visibility = View.GONE
            }
            if (row.nextText.isNotEmpty()) {
                nextView.text = row.nextText
                nextView.visibility = View.VISIBLE
            } else {
                nextView.visibility = View.GONE
            }

            // Mutates the existing params and reassigns them in each branch; setting layoutParams
            // requests a new layout with the new size.
            val artLp = artBox.layoutParams as LinearLayout.LayoutParams
            when (row.kind) {
                "guide" -> {
                    // EPG square — compact with accent EPG label
                    artLp.width = dp(context, 40)
                    artLp.height = dp(context, 40)
                    artBox.layoutParams = artLp
                    // Clears the image and its tag and hides the view, so a logo or poster from
                    // the holder's previous row can't show on a guide entry.
                    artImage.tag = null
                    artImage.setImageDrawable(null)
                    artImage.visibility = View.GONE
                    fallbackText.text = "EPG"
                    fallbackText.setTextColor(TvPalette.TEXT_ACCENT)
                    fallbackText.visibility = View.VISIBLE
                }

                "movie", "series" -> {
                    // Poster thumbnail, 38×52dp, center-cropped
                    val movieW = dp(context, 38); val movieH = dp(context, 52)
                    artLp.width = movieW; artLp.height = movieH
                    artBox.layoutParams = artLp

                    // Short type label as the fallback, then bind the poster.
                    artImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    // Short labels fit the narrow poster box. The image, the fallback, the
                    // possibly null URL and two size values go to PosterBitmapCache.
                    fallbackText.text = if (row.kind == "movie") "MOV" else "SER"
                    fallbackText.setTextColor(TvPalette.TEXT_MUTED)
                    PosterBitmapCache.bind(
                        context,
                        artImage,
                        fallbackText,
                        row.imageUrl,
                        dp(context, 60),
                        dp(context, 80),
                    )
                }

                else -> {
                    // Channel (default) — logo or initials fallback.
                    val chanW = dp(context, 42); val chanH = dp(context, 42)
                    artLp.width = chanW; artLp.height = chanH
                    artBox.layoutParams = artLp

                    // Logos show in full; resets the poster crop left by a recycled holder.
                    artImage.scaleType = ImageView.ScaleType.FIT_CENTER

                    // Initials fallback from the first 1-2 words of the channel name
                    val initials = row.title.trim().split(Regex("\\s+"))
                        .filter { it.isNotEmpty() }.take(2)
                        .joinToString("") { it.first().uppercaseChar().toString() }.ifEmpty { "TV" }
                    // Example: "  City News HD " trims and splits into City, News, HD, and the
                    // first two give "CN"; "news 24" gives "N2"; a blank title gives no letters
                    // and falls back to "TV".
                    fallbackText.text = initials
                    fallbackText.setTextColor(TvPalette.TEXT_SECONDARY)

                    // Bind the logo through ChannelLogoCache.
                    ChannelLogoCache.bind(
                        artImage,
                        fallbackText,
                        row.imageUrl,
                        dp(context, 42),
                    )
                }
            }

            // Restyles from current focus after the content has been swapped.
            applyCardStyle(root.hasFocus())
        }
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    private inner class SearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Stable ids let RecyclerView match holders to rows by id across notifyDataSetChanged,
         * rather than treating every row as new.
         */
        init { setHasStableIds(true) }
        /**
         * Example: "movie:42" and "series:42" are separate input strings for stableStringId, even
         * though both rows have id 42.
         */
        override fun getItemId(position: Int): Long =
            // Prefix by kind so rows of different kinds sharing an id don't collide.
            stableStringId("${items[position].kind}:${items[position].id}")
        override fun getItemCount(): Int = items.size

        /**
         * Depends on layoutMode as well as kind, which is why setLayoutMode rebinds everything.
         * Example: a movie row is a poster card in grid mode and a rich card in list mode.
         */
        override fun getItemViewType(position: Int): Int {
            val kind = items[position].kind
            return when {
                kind == "header" -> TYPE_HEADER
                kind == "more" -> TYPE_MORE
                layoutMode == "grid" && (kind == "movie" || kind == "series") -> TYPE_POSTER_CARD
                else -> TYPE_RICH_CARD
            }
        }

        /**
         * Each holder gets a fresh LinearLayout root and builds its children in its own init.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                TYPE_HEADER      -> HeaderVH(LinearLayout(parent.context))
                TYPE_MORE        -> MoreVH(LinearLayout(parent.context))
                TYPE_POSTER_CARD -> PosterGridVH(LinearLayout(parent.context))
                else             -> RichCardVH(LinearLayout(parent.context))
            }

        /**
         * Payloads such as PAYLOAD_UPDATE are not read. Every bind rewrites all of the holder's
         * views, so an in-place refresh and a full bind give the same result.
         */
        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: List<Any>,
        ) {
            onBindViewHolder(holder, position)
        }

        /**
         * Dispatches by holder class and passes the position, so holders can fall back to it when
         * bindingAdapterPosition is unavailable.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = items[position]
            when (holder) {
                is HeaderVH      -> holder.bind(row)
                is MoreVH        -> holder.bind(row, position)
                is PosterGridVH  -> holder.bind(row, position)
                is RichCardVH    -> holder.bind(row, position)
            }
        }
    }
}
