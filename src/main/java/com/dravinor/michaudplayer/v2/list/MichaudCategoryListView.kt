/*
 * Shows a vertical, focusable list of named categories with counts as an Expo view, and reports
 * focus, selection and left/right key presses back to JavaScript as events. Props parse into the
 * items list. The adapter builds rows from items and selectedName, and the row listeners read the
 * same state to fill their event payloads. Focus requests arrive as "nonce:name" targets. They are
 * held while the list is not focusable or has no items, and are replayed by flushPendingFocus once
 * setItemsJson or setListFocusable(true) runs. The focusing itself is posted to the RecyclerView,
 * and only one post is kept at a time.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.text.NumberFormat
import org.json.JSONArray

/**
 * Renders the category list as a focusable RecyclerView.
 *
 * A lastItemsJson string cache is kept to skip unnecessary setItems calls.
 *
 * View props:
 *   setItemsJson(json)      JSON array [{ name, count }]
 *   setSelectedName(name)
 *   setListFocusable(bool)
 *   setAllowNavigateUpAtTop(bool)
 *   setFocusRequestNonce(nonce)
 *   setFocusTarget("nonce:name")
 *
 * Events:
 *   onCategoryFocus   { name, index }
 *   onCategorySelect  { name, index }
 *   onNavigateRight   { name, index }
 *   onNavigateLeft    { name, index }
 */
class MichaudCategoryListView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {

    // ── Event dispatchers ────────────────────────────────────────────────────

    private val onCategoryFocus  by EventDispatcher()
    private val onCategorySelect by EventDispatcher()
    private val onNavigateRight  by EventDispatcher()
    private val onNavigateLeft   by EventDispatcher()

    // ── Internal state ───────────────────────────────────────────────────────

    override val shouldUseAndroidLayout = true

    /**
     * The view keeps this manager so it can call trapTopFocus, cancelPendingFocus and
     * focusPositionPreservingScroll on it directly.
     */
    private val layoutManager = CenterLinearLayoutManager(context)
    private val recyclerView  = RecyclerView(context)

    private val adapter = CategoryAdapter()

    /**
     * The adapter and every row listener read this list. It is replaced as a whole, never changed
     * in place, so a bound position always indexes one consistent list.
     */
    private var items: List<CategoryRowData> = emptyList()
    private var lastItemsJson: String = ""   // skip redundant setItems calls

    /**
     * Rows are matched to the selection by exact, case-sensitive name equality.
     */
    private var selectedName: String = "All Channels"
    private val numberFmt = NumberFormat.getIntegerInstance()

    private var listFocusable = true
    /**
     * Holds the latest target that arrived while the list could not take focus. A newer deferred
     * target overwrites an older one, and an empty string means nothing is pending.
     */
    private var pendingFocusTarget: String = ""
    /**
     * Exact-string guard, so resending an identical "nonce:name" target does nothing.
     */
    private var lastHandledFocusTarget: String = ""
    /**
     * Kept so a posted focus action can be removed before it runs.
     */
    private var pendingFocusRunnable: Runnable? = null
    /**
     * Highest nonce already used to move focus. A target with a nonce at or below it can still
     * change the selection but never moves focus.
     */
    private var lastHandledFocusNonce = 0

    // ── Init ─────────────────────────────────────────────────────────────────

    init {
        orientation = LinearLayout.VERTICAL
        recyclerView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null   // no item change animations
        recyclerView.setHasFixedSize(false)
        // Keeps up to 16 off-screen rows bound before they go back to the shared pool.
        recyclerView.setItemViewCacheSize(16)
        recyclerView.isVerticalScrollBarEnabled = false
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.clipToPadding = false
        // With clipToPadding off, rows scroll into this bottom padding, which leaves empty space
        // after the last row.
        recyclerView.setPadding(0, 0, 0, dp(context, 48))
        // Rows take focus before the RecyclerView itself;
        // list focusability is toggled in setListFocusable().
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        addView(recyclerView)
    }

    // ── Public props ─────────────────────────────────────────────────────────

    fun setItemsJson(jsonStr: String) {
        // Skip entirely if the payload hasn't changed.
        if (jsonStr == lastItemsJson) return
        // The string is stored before parsing, so a malformed payload sent again is not parsed
        // again.
        lastItemsJson = jsonStr

        // Entries that are not objects, or whose name is missing or empty, are skipped, and a
        // missing count becomes 0. Example: [{"name":"News","count":3},{"count":2},5] yields one
        // row, News with 3. A parse error keeps the rows read so far, and JSON that is not an
        // array gives an empty list.
        val newItems = buildList {
            try {
                val arr = JSONArray(jsonStr)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "").takeIf { it.isNotEmpty() } ?: continue
                    val count = obj.optInt("count", 0)
                    add(CategoryRowData(name = name, count = count))
                }
            } catch (_: Throwable) { }
        }

        // Fast path: same item count with same names → update counts only (no full rebind).
        if (items.size == newItems.size && items.isNotEmpty()) {
            // The old list is captured before items is replaced, so counts can be compared.
            // Example: old [A:1, B:2] and new [A:1, B:5] notifies only index 1 with PAYLOAD_COUNT.
            val oldItems = items
            var namesChanged = false
            for (i in newItems.indices) {
                if (oldItems[i].name != newItems[i].name) { namesChanged = true; break }
            }
            if (!namesChanged) {
                items = newItems
                // Notify only rows whose count changed.
                for (i in newItems.indices) {
                    if (oldItems[i].count != newItems[i].count) {
                        adapter.notifyItemChanged(i, PAYLOAD_COUNT)
                    }
                }
                return
            }
        }

        // Reached when the size differs, any name differs at the same index, or the old list was
        // empty.
        items = newItems
        adapter.notifyDataSetChanged()
        // If a focus request arrived before items were ready, apply it now.
        flushPendingFocus()
    }

    fun setSelectedName(name: String) {
        // A repeat of the current name costs nothing.
        if (selectedName == name) return
        val previousSelected = selectedName
        selectedName = name
        // Notify only the previously selected row and the newly selected row.
        val prevIndex = items.indexOfFirst { it.name == previousSelected }
        val nextIndex = items.indexOfFirst { it.name == name }
        if (prevIndex >= 0) adapter.notifyItemChanged(prevIndex, PAYLOAD_STYLE)
        if (nextIndex >= 0) adapter.notifyItemChanged(nextIndex, PAYLOAD_STYLE)
    }

    fun setListFocusable(focusable: Boolean) {
        listFocusable = focusable
        if (!focusable) {
            // Removes any posted focus action so it cannot take focus after the list has been made
            // unfocusable.
            pendingFocusRunnable?.let { recyclerView.removeCallbacks(it) }
            pendingFocusRunnable = null
            layoutManager.cancelPendingFocus()
            if (recyclerView.hasFocus()) recyclerView.clearFocus()
        }
        // Blocking descendants stops rows from taking focus at all while the list is not
        // focusable.
        recyclerView.descendantFocusability =
            if (focusable) ViewGroup.FOCUS_AFTER_DESCENDANTS
            else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The RecyclerView itself stays unfocusable in both states, so focus can only land on a
        // row.
        recyclerView.isFocusable = false
        if (focusable) flushPendingFocus()
    }

    fun setAllowNavigateUpAtTop(allow: Boolean) {
        // Inverted on purpose: when moving up from the top is not allowed, the manager is told to
        // trap focus at the top row.
        layoutManager.trapTopFocus = !allow
    }

    /**
     * Builds a target from the current selection, so it never changes the selection. Nonces of 0
     * or below are ignored.
     */
    fun setFocusRequestNonce(nonce: Int) {
        if (nonce <= 0) return
        setFocusTarget("$nonce:$selectedName")
    }

    fun setFocusTarget(target: String) {
        // Example: "7:Sports" gives sep 1, nonce 7 and name "Sports". ":Sports" (sep 0), "Sports"
        // (no colon) and "x:Sports" (not a number) are all ignored.
        val sep = target.indexOf(':')
        if (sep <= 0) return
        val nonce = target.substring(0, sep).toIntOrNull() ?: return
        if (nonce <= 0 || target == lastHandledFocusTarget) return

        val preferredName = target.substring(sep + 1)
        // The selection is applied before the nonce checks, so even a stale request moves the
        // highlight. An empty name, as in "7:", keeps the current selection.
        if (preferredName.isNotEmpty() && selectedName != preferredName) {
            setSelectedName(preferredName)
        }

        // Example: after nonce 7 was used, "7:News" or "5:News" only selects News. It is then
        // recorded so an identical resend stops at the earlier guard.
        if (nonce <= lastHandledFocusNonce) {
            lastHandledFocusTarget = target
            return
        }

        // The target is not marked as handled here, so the same string can be resent and accepted
        // later.
        if (!listFocusable || items.isEmpty()) {
            pendingFocusTarget = target
            return
        }

        // The nonce is consumed only once the list can take focus; otherwise the
        // target is kept for flushPendingFocus().
        lastHandledFocusNonce = nonce
        lastHandledFocusTarget = target
        pendingFocusTarget = ""
        focusSelectedCategory()
    }

    // ── Focus helpers ────────────────────────────────────────────────────────

    private fun focusSelectedCategory() {
        // The same guard as the callers, because focusSelectedCategory is also reached from
        // flushPendingFocus.
        if (!listFocusable || items.isEmpty()) return

        // Cancels any earlier post so only the latest request moves focus.
        pendingFocusRunnable?.let { recyclerView.removeCallbacks(it) }
        // Falls back to the first row when the selected name is not in the list.
        val targetIndex = items.indexOfFirst { it.name == selectedName }.let { if (it >= 0) it else 0 }
        // State is checked again because it can change between posting and running.
        val focusRunnable = Runnable {
            pendingFocusRunnable = null
            if (!listFocusable || items.isEmpty()) return@Runnable
            // Focus the target row without disturbing the scroll position.
            layoutManager.focusPositionPreservingScroll(recyclerView, targetIndex)
        }
        pendingFocusRunnable = focusRunnable
        // The post runs the focus on a later main-looper message, not inside the prop setter.
        recyclerView.post(focusRunnable)
    }

    private fun flushPendingFocus() {
        // The name part was already applied to selectedName in setFocusTarget, so only the nonce
        // is read here. Focus goes to whatever is selected now.
        val target = pendingFocusTarget
        if (target.isEmpty()) return
        if (!listFocusable || items.isEmpty()) return

        pendingFocusTarget = ""
        val sep = target.indexOf(':')
        // A target stored by setFocusTarget always has a positive number before the colon, and 0
        // is the fallback if it does not.
        val nonce = if (sep > 0) target.substring(0, sep).toIntOrNull() ?: 0 else 0
        // Only raises the nonce, never lowers it.
        if (nonce > lastHandledFocusNonce) lastHandledFocusNonce = nonce
        lastHandledFocusTarget = target
        focusSelectedCategory()
    }

    // ── Payload keys ─────────────────────────────────────────────────────────

    companion object {
        /**
         * Each key marks which part of a row a partial notify refreshes. The payload bind matches
         * on these same strings.
         */
        private const val PAYLOAD_COUNT  = "count"
        private const val PAYLOAD_STYLE  = "style"
    }

    // ── RecyclerView Adapter ─────────────────────────────────────────────────

    private inner class CategoryAdapter : RecyclerView.Adapter<CategoryVH>() {
        /**
         * IDs come from stableStringId of the row name, so a row keeps its identity across full
         * rebinds while its name stays the same.
         */
        init { setHasStableIds(true) }

        override fun getItemId(position: Int): Long =
            stableStringId(items[position].name)

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryVH {
            // The bare container is filled with its children by the CategoryVH initializer.
            val container = LinearLayout(parent.context)
            return CategoryVH(container)
        }

        override fun onBindViewHolder(holder: CategoryVH, position: Int) {
            val rowData = items[position]
            // Stored for the listeners, which fall back to it when bindingAdapterPosition is
            // NO_POSITION, as after notifyDataSetChanged until the next layout.
            holder.boundPos = position

            // LEFT ACCENT BAR + ROW BACKGROUND
            val isSelected = rowData.name == selectedName
            // Reading live focus means a rebind of the focused row keeps the focused style.
            val isFocused  = holder.container.hasFocus()
            holder.applyRowStyle(isSelected, isFocused)

            // FAVORITES / CONTINUE WATCHING MARKER
            when (rowData.name) {
                "Favorites" -> {
                    holder.heartView.text = "♥"
                    holder.heartView.setTextColor(TvPalette.LIVE)
                    holder.heartView.visibility = View.VISIBLE
                }
                "Continue watching" -> {
                    // A small clock glyph marks the Continue-watching pseudo-category.
                    holder.heartView.text = "◷"
                    holder.heartView.setTextColor(TvPalette.TEXT_SECONDARY)
                    holder.heartView.visibility = View.VISIBLE
                }
                else -> {
                    // Holders are reused, so the marker must be hidden explicitly or it would keep
                    // a glyph from a previous row.
                    holder.heartView.visibility = View.GONE
                }
            }

            // NAME
            holder.nameView.text = rowData.name

            // COUNT
            holder.countView.text = numberFmt.format(rowData.count)
        }

        override fun onBindViewHolder(holder: CategoryVH, position: Int, payloads: List<Any>) {
            // An empty payload list means a full notify, so the whole row is bound.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
                return
            }
            // Payload bind: update only the part named by each payload.
            val rowData = items[position]
            holder.boundPos = position
            // RecyclerView may merge several payloads into one list, so each one is applied.
            // Unknown payloads are ignored.
            for (payload in payloads) {
                when (payload) {
                    PAYLOAD_COUNT -> {
                        holder.countView.text = numberFmt.format(rowData.count)
                    }
                    PAYLOAD_STYLE -> {
                        val isSelected = rowData.name == selectedName
                        val isFocused  = holder.container.hasFocus()
                        holder.applyRowStyle(isSelected, isFocused)
                    }
                }
            }
        }
    }

    // ── ViewHolder ───────────────────────────────────────────────────────────

    private inner class CategoryVH(val container: LinearLayout) : RecyclerView.ViewHolder(container) {
        /**
         * The children are added in this order: bar, marker, name, count.
         */
        val selectedBar = View(context)
        val heartView   = TextView(context)
        val nameView    = TextView(context)
        val countView   = TextView(context)

        // Position that was used to bind this ViewHolder; -1 if never bound.
        var boundPos = -1

        // Row backgrounds, built once per holder and swapped in applyRowStyle().
        private val focusedBg: GradientDrawable = roundedBg(
            TvPalette.ACCENT_FOCUS, dp(context, 7).toFloat(), dp(context, 2), TvPalette.FOCUS_RING
        )
        private val selectedBg: GradientDrawable = roundedBg(
            Color.parseColor("#1E1B16"), dp(context, 7).toFloat()
        )
        private val defaultBg: GradientDrawable = roundedBg(Color.TRANSPARENT, dp(context, 7).toFloat())

        init {
            val rvLp = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(context, 3) }
            container.layoutParams = rvLp
            container.orientation  = LinearLayout.HORIZONTAL
            container.gravity      = Gravity.CENTER_VERTICAL
            container.minimumHeight = dp(context, 40)
            container.setPadding(dp(context, 10), dp(context, 7), dp(context, 10), dp(context, 7))
            // Rows take focus only through key navigation. In touch mode a tap clicks the row
            // without focusing it.
            container.isFocusable     = true
            container.isFocusableInTouchMode = false
            container.isClickable    = true

            // SELECTED ACCENT BAR (index 0)
            val barLp = LinearLayout.LayoutParams(dp(context, 3), dp(context, 22)).apply {
                marginEnd = dp(context, 7)
            }
            selectedBar.layoutParams = barLp
            selectedBar.background   = roundedBg(TvPalette.ACCENT, dp(context, 2).toFloat())
            selectedBar.visibility   = View.VISIBLE
            // The bar always takes up its space, so names stay aligned whether or not a row is
            // selected.
            selectedBar.alpha        = 0f
            container.addView(selectedBar)

            // HEART / FAVORITES MARKER
            heartView.text          = "♥"
            heartView.textSize      = 11f
            heartView.setTextColor(TvPalette.LIVE)
            val heartLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(context, 6) }
            heartView.layoutParams  = heartLp
            heartView.visibility    = View.GONE
            container.addView(heartView)

            // NAME
            val nameLp = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )
            // A zero width with weight 1 gives the name all leftover width and keeps the count at
            // the right edge. Long names wrap to three lines and then end with an ellipsis.
            nameView.layoutParams       = nameLp
            nameView.textSize           = 12.5f
            nameView.typeface           = TvFonts.medium(context)
            nameView.maxLines           = 3
            nameView.ellipsize          = TextUtils.TruncateAt.END
            nameView.includeFontPadding = false
            nameView.setLineSpacing(dp(context, 1.5f).toFloat(), 1f)
            container.addView(nameView)

            // COUNT
            val countLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(context, 8) }
            countView.layoutParams  = countLp
            countView.textSize      = 11.5f
            countView.typeface      = TvFonts.semiBold(context)
            // Tabular figures give every digit the same width, so counts line up from row to row.
            countView.fontFeatureSettings = "tnum"
            countView.isSingleLine    = true
            countView.gravity         = Gravity.END or Gravity.CENTER_VERTICAL
            container.addView(countView)

            // FOCUS CHANGE
            container.setOnFocusChangeListener { _, focused ->
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?: boundPos
                // Guards against a position from a list that has since been replaced.
                if (pos < 0 || pos >= items.size) return@setOnFocusChangeListener
                val rowData  = items[pos]
                val isSelected = rowData.name == selectedName
                applyRowStyle(isSelected, focused)
                // The style updates in any case, but the event fires only while the list is
                // focusable.
                if (focused && listFocusable) {
                    onCategoryFocus(mapOf("name" to rowData.name, "index" to pos))
                }
            }

            // CLICK
            container.setOnClickListener {
                // A click only reports the row. The highlight moves only when setSelectedName or a
                // focus target changes selectedName.
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?: boundPos
                if (pos < 0 || pos >= items.size) return@setOnClickListener
                val rowData = items[pos]
                onCategorySelect(mapOf("name" to rowData.name, "index" to pos))
            }

            // KEY LISTENER – RIGHT / LEFT
            container.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                ) {
                    // Holding the key fires one event, on the first press only.
                    if (event.repeatCount == 0) {
                        val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                            ?: boundPos
                        if (pos in items.indices) {
                            val rowData = items[pos]
                            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                onNavigateRight(mapOf("name" to rowData.name, "index" to pos))
                            } else {
                                onNavigateLeft(mapOf("name" to rowData.name, "index" to pos))
                            }
                        }
                    }
                    // Every left or right key-down, repeats included, is consumed, so the system
                    // does not move focus sideways out of the row. Key-up and other keys are left
                    // to the system.
                    true
                } else false
            }
        }

        fun applyRowStyle(isSelected: Boolean, isFocused: Boolean) {
            // The accent bar stays laid out and is shown or hidden through its alpha.
            selectedBar.alpha = if (isSelected) 1f else 0f

            // Focus wins over selection: a row that is both focused and selected gets the focused
            // background and text colors, with the accent bar also shown.
            when {
                isFocused -> {
                    // The identity check skips setting a background the container already has.
                    if (container.background !== focusedBg) container.background = focusedBg
                    nameView.setTextColor(TvPalette.TEXT_PRIMARY)
                    nameView.typeface = TvFonts.bold(context)
                    countView.setTextColor(TvPalette.ACCENT)
                }
                isSelected -> {
                    if (container.background !== selectedBg) container.background = selectedBg
                    nameView.setTextColor(TvPalette.TEXT_ACCENT)
                    nameView.typeface = TvFonts.semiBold(context)
                    countView.setTextColor(TvPalette.TEXT_ACCENT)
                }
                else -> {
                    if (container.background !== defaultBg) container.background = defaultBg
                    nameView.setTextColor(TvPalette.TEXT_SECONDARY)
                    nameView.typeface = TvFonts.medium(context)
                    countView.setTextColor(TvPalette.TEXT_MUTED)
                }
            }
        }
    }
}
