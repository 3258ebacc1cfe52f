/*
 * Shows a vertical, focus-driven TV channel guide inside an Expo view. A JSON string of channels
 * is parsed into GuideRowData, compared by id with the previous rows, and pushed into a
 * RecyclerView as partial, insert or full notifications. GuideVH builds each row in code as a
 * channel column plus a timeline track, which holds up to four weighted programme blocks and a
 * vertical now line. Row focus, clicks and left presses go out as events carrying channelId and
 * index. Focus requests arrive as nonce:channelId strings and wait until rows exist and the list
 * is focusable.
 */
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
 * The adapter and holders are inner classes, so they read rows, nowFraction, expandedChannelCol
 * and the focus flags of this view directly, always seeing the current values.
 */
class MichaudGuideListView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    override val shouldUseAndroidLayout = true

    /**
     * Each dispatcher sends its map under the property's name. onRowFocus, onRowPress and
     * onNavigateLeft carry channelId and index; onNeedMore carries loadedCount.
     */
    private val onRowFocus by EventDispatcher()
    private val onRowPress by EventDispatcher()
    private val onNavigateLeft by EventDispatcher()
    private val onNeedMore by EventDispatcher()

    /**
     * Assigned in init, which runs after the adapter and layout manager initializers above, so
     * both exist when it is wired up.
     */
    private val recyclerView: RecyclerView
    private val guideAdapter = GuideAdapter()
    /**
     * Replaced wholesale by setRowsJson and read by position from the adapter and the row
     * listeners, which bounds-check against its size.
     */
    private var rows: List<GuideRowData> = emptyList()
    /**
     * Last accepted JSON string; an identical string is dropped before any parsing.
     */
    private var lastRowsJson = ""
    /**
     * The posted focus request, kept so that a newer request or setListFocusable(false) can remove
     * it before it runs.
     */
    private var pendingFocusRunnable: Runnable? = null

    private val layoutManager = CenterLinearLayoutManager(context)

    /**
     * Selects the channel column width in applyColumnWidth: dp(context, 218) when true,
     * dp(context, 176) otherwise.
     */
    private var expandedChannelCol = false
    /**
     * Position of the now line as a fraction of the track width, kept between 0.02 and 0.96 by
     * setNowFraction.
     */
    private var nowFraction = 0.25f

    // Pagination sentinel — fire onNeedMore once when near bottom; allow
    // another fire after the list grows (setRowsJson updates rows).
    private var hasMore = false
    /**
     * Row count at the last onNeedMore. A value of -1 means none has been sent since the last
     * reset, so the next qualifying focus fires.
     */
    private var lastNeedMoreCount = -1

    // The focused channel ID — focusTargetChannel() uses this to decide
    // which row to focus.
    private var focusChannelId = ""

    // Each accepted "nonce:channelId" focus target is applied once. A target
    // that arrives before the list can take focus waits in pendingFocusTarget.
    private var lastHandledFocusTarget = ""
    /**
     * Holds a target until flushPendingFocus applies it, then is cleared.
     */
    private var pendingFocusTarget = ""

    // Whether rows may take focus.
    private var listFocusable = true

    companion object {
        /**
         * Payload keys for notifyItemChanged; the three-argument onBindViewHolder matches them so
         * that only part of a row is refreshed.
         */
        private const val PAYLOAD_LAYOUT = "layout"
        private const val PAYLOAD_UPDATE = "update"
    }

    /**
     * Keeps one block cell and its two text views together, so a rebind changes text and colours
     * without searching children.
     */
    private class BlockCellHolder(
        val cell: LinearLayout,
        val titleTv: TextView,
        val timeTv: TextView,
    )

    /**
     * Builds its whole view tree once per holder and afterwards only rebinds it. Its listeners
     * read the list view's current rows and flags.
     */
    private inner class GuideVH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        val channelCol = LinearLayout(context)
        val playOrNumView = TextView(context)
        val badgeFrame = FrameLayout(context)
        val badgeFallback = TextView(context)
        val logoView = ImageView(context)
        val chTextCol = LinearLayout(context)
        val chNameView = TextView(context)
        val chMetaRow = LinearLayout(context)
        val qualView = TextView(context)
        val starView = TextView(context)
        val trackFrame = FrameLayout(context)
        val blocksRow = LinearLayout(context)
        val nowLine = View(context)
        /**
         * Position of the last full or partial bind; the listeners use it when
         * bindingAdapterPosition is NO_POSITION.
         */
        var boundPos = -1

        /**
         * Only grows. Cells beyond the current block count are hidden, not removed.
         */
        private val blockCells = ArrayList<BlockCellHolder>(4)

        init {
            root.apply {
                // Every row has the same height, dp(context, 52), with a gap of dp(context, 4)
                // below it.
                layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 52)).apply {
                    bottomMargin = dp(context, 4)
                }
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The row root is the D-pad focus target. It is not focusable in touch mode;
                // presses arrive through the click listener.
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
            }

            // Channel identity column
            channelCol.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4))
                layoutParams = LinearLayout.LayoutParams(dp(context, 176), LayoutParams.MATCH_PARENT)
            }
            root.addView(channelCol)

            playOrNumView.apply {
                layoutParams = LinearLayout.LayoutParams(dp(context, 28), LayoutParams.WRAP_CONTENT)
                textSize = 11f
                typeface = TvFonts.bold(context)
                // Tabular figures keep channel numbers of different digits equally wide.
                fontFeatureSettings = "tnum"
                gravity = Gravity.CENTER_VERTICAL
                isSingleLine = true
            }
            channelCol.addView(playOrNumView)

            val badgeSize = dp(context, 28)
            badgeFrame.apply {
                layoutParams = LinearLayout.LayoutParams(badgeSize, badgeSize).apply {
                    marginEnd = dp(context, 8)
                }
                background = roundedBg(TvPalette.SURFACE_ELEVATED, dp(context, 6).toFloat())
            }
            badgeFallback.apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                gravity = Gravity.CENTER
                textSize = 10f
                typeface = TvFonts.bold(context)
                setTextColor(TvPalette.TEXT_SECONDARY)
            }
            // The initials are added first and the logo second, so a logo drawn by the ImageView
            // sits above the initials.
            badgeFrame.addView(badgeFallback)
            logoView.apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            badgeFrame.addView(logoView)
            channelCol.addView(badgeFrame)

            chTextCol.apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 gives the name and meta whatever space the number and
                // badge leave in the column.
                layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            }
            channelCol.addView(chTextCol)

            chNameView.apply {
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                textSize = 12.5f
                typeface = TvFonts.bold(context)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            }
            chTextCol.addView(chNameView)

            chMetaRow.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, 2)
                }
            }
            chTextCol.addView(chMetaRow)

            qualView.apply {
                textSize = 9.5f
                typeface = TvFonts.semiBold(context)
                fontFeatureSettings = "tnum"
                setTextColor(TvPalette.TEXT_MUTED)
                setPadding(dp(context, 4), dp(context, 1), dp(context, 4), dp(context, 1))
                background = roundedBg(Color.TRANSPARENT, dp(context, 3).toFloat(), 1, TvPalette.BORDER_SUBTLE)
            }
            chMetaRow.addView(qualView)

            starView.apply {
                text = "★"
                textSize = 9.5f
                setTextColor(TvPalette.STAR)
                layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(context, 5)
                }
            }
            chMetaRow.addView(starView)

            // Timeline track
            trackFrame.apply {
                // Zero width with weight 1 gives the track all of the row width left after the
                // channel column.
                layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                setPadding(dp(context, 3), dp(context, 4), dp(context, 4), dp(context, 4))
            }
            root.addView(trackFrame)

            blocksRow.apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }
            trackFrame.addView(blocksRow)

            nowLine.apply {
                setBackgroundColor(TvPalette.ACCENT)
                layoutParams = FrameLayout.LayoutParams(dp(context, 2), LayoutParams.MATCH_PARENT)
            }
            // Added after blocksRow, so the now line draws over the blocks. updateNowLineMargin
            // moves it by changing its left margin.
            trackFrame.addView(nowLine)

            // Focus/click/key handlers resolve the row from bindingAdapterPosition,
            // falling back to boundPos when no adapter position is available.
            root.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                if (pos < 0 || pos >= rows.size) return@setOnFocusChangeListener
                val row = rows[pos]
                applyRowStyle(row.isPlaying, hasFocus)
                if (hasFocus && listFocusable) {
                    onRowFocus(mapOf("channelId" to row.id, "index" to pos))
                    // With hasMore set, focusing one of the last 20 rows sends onNeedMore once per
                    // list size. With 100 rows, focusing index 80 fires and stores 100. Focus at
                    // 90 is then ignored until rows grows, for example to 150, when index 130 or
                    // later fires again.
                    if (hasMore && pos >= rows.size - 20 && lastNeedMoreCount != rows.size) {
                        lastNeedMoreCount = rows.size
                        onNeedMore(mapOf("loadedCount" to rows.size))
                    }
                }
            }

            // Clicks are not gated by listFocusable; only the index range is checked.
            root.setOnClickListener {
                val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                if (pos < 0 || pos >= rows.size) return@setOnClickListener
                onRowPress(mapOf("channelId" to rows[pos].id, "index" to pos))
            }

            // Only key-down events are handled. Key-up returns false and keeps its default
            // handling.
            root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Only the first event of a press reports onNavigateLeft. Auto-repeats
                        // while the key is held are still consumed, so focus never moves left from
                        // a row.
                        if (event.repeatCount == 0) {
                            val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: boundPos
                            if (pos in rows.indices) {
                                onNavigateLeft(mapOf("channelId" to rows[pos].id, "index" to pos))
                            }
                        }
                        true
                    }
                    // Returning true keeps focus from leaving the row to the right. Up, down and
                    // other keys return false and are left to the RecyclerView.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> true  // consume right presses
                    else -> false
                }
            }
        }

        /**
         * Focus wins over playing. The focus listener calls this on both gain and loss, so a
         * playing row regains its playing style once focus leaves.
         */
        fun applyRowStyle(isPlaying: Boolean, hasFocus: Boolean) {
            val radius = dp(context, 8).toFloat()
            root.background = when {
                hasFocus -> roundedBg(TvPalette.ACCENT_FOCUS, radius, dp(context, 2), TvPalette.FOCUS_RING)
                isPlaying -> roundedBg(TvPalette.ACCENT_SOFT, radius, 1, TvPalette.ACCENT)
                else -> roundedBg(TvPalette.SURFACE, radius, 1, TvPalette.BORDER_SUBTLE)
            }
        }

        /**
         * Creates cells in order until one exists at index, appending each to blocksRow. This
         * keeps blockCells and the children of blocksRow in the same order.
         */
        private fun getOrCreateBlockCell(index: Int): BlockCellHolder {
            while (blockCells.size <= index) {
                val cell = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3))
                }
                val titleTv = TextView(context).apply {
                    textSize = 12f
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    includeFontPadding = false
                }
                val timeTv = TextView(context).apply {
                    textSize = 10.5f
                    typeface = TvFonts.medium(context)
                    fontFeatureSettings = "tnum"
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    includeFontPadding = false
                }
                cell.addView(titleTv)
                cell.addView(timeTv)
                blocksRow.addView(cell)
                blockCells.add(BlockCellHolder(cell, titleTv, timeTv))
            }
            return blockCells[index]
        }

        /**
         * Shows at most four blocks and reuses cells by index. An empty list becomes one
         * placeholder block with flex 1, marked isEmpty, which fills the track with a muted title
         * and no time.
         */
        fun bindBlocks(blocks: List<GuideBlockData>) {
            val radius = dp(context, 6).toFloat()
            val resolvedBlocks = blocks.ifEmpty {
                listOf(GuideBlockData("No guide data", "", 1f, isNow = false, isEmpty = true))
            }

            for (i in 0 until minOf(resolvedBlocks.size, 4)) {
                val b = resolvedBlocks[i]
                val holder = getOrCreateBlockCell(i)

                holder.cell.visibility = View.VISIBLE
                val lp = holder.cell.layoutParams as? LinearLayout.LayoutParams
                    ?: LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, b.flex)
                lp.apply {
                    width = 0
                    height = LayoutParams.MATCH_PARENT
                    // Widths come from the weights. With flex values 1 and 3, the cells split the
                    // track 1:3, less the dp(context, 3) gap before each cell after the first.
                    weight = b.flex
                    marginStart = if (i > 0) dp(context, 3) else 0
                }
                holder.cell.layoutParams = lp

                // For the background, isNow wins when both flags are set. The title colour checks
                // isEmpty first.
                holder.cell.background = when {
                    b.isNow -> roundedBg(TvPalette.ACCENT_SOFT, radius, 1, TvPalette.ACCENT)
                    b.isEmpty -> roundedBg(TvPalette.SURFACE_ELEVATED, radius)
                    else -> roundedBg(TvPalette.SURFACE_UPCOMING, radius)
                }

                holder.titleTv.text = b.title
                holder.titleTv.typeface = if (b.isNow) TvFonts.bold(context) else TvFonts.medium(context)
                holder.titleTv.setTextColor(when {
                    b.isEmpty -> TvPalette.TEXT_MUTED
                    b.isNow -> TvPalette.TEXT_PRIMARY
                    else -> TvPalette.TEXT_SECONDARY
                })

                // An empty time label hides the time view, so the title sits alone, centred in the
                // cell.
                if (b.timeLabel.isNotEmpty()) {
                    holder.timeTv.visibility = View.VISIBLE
                    holder.timeTv.text = b.timeLabel
                    holder.timeTv.setTextColor(if (b.isNow) TvPalette.TEXT_ACCENT else TvPalette.TEXT_MUTED)
                } else {
                    holder.timeTv.visibility = View.GONE
                }
            }

            // Hides cells left over from a bind with more blocks. With 4 cells and 2 blocks, cells
            // 2 and 3 become GONE.
            for (i in minOf(resolvedBlocks.size, 4) until blockCells.size) {
                blockCells[i].cell.visibility = View.GONE
            }
        }

        /**
         * Posted so that the track has been measured. A width of 0 or less means no layout yet,
         * and the line stays where it is.
         */
        fun updateNowLineMargin() {
            trackFrame.post {
                val w = trackFrame.width
                if (w <= 0) return@post
                val lp = nowLine.layoutParams as FrameLayout.LayoutParams
                // Subtract the 2dp line width so the line never clips past the right edge
                val raw = (w * nowFraction).toInt()
                val clamped = raw.coerceIn(0, maxOf(0, w - dp(context, 2)))
                // Layout params are reassigned only when the margin changes, so an unchanged line
                // causes no relayout.
                if (lp.leftMargin != clamped) {
                    lp.leftMargin = clamped
                    nowLine.layoutParams = lp
                }
            }
        }

        /**
         * Reads expandedChannelCol at call time. It runs on every full bind, on layout payloads,
         * and for attached rows from setExpandedChannelCol.
         */
        fun applyColumnWidth() {
            val targetWidth = if (expandedChannelCol) dp(context, 218) else dp(context, 176)
            val lp = channelCol.layoutParams as LinearLayout.LayoutParams
            if (lp.width != targetWidth) {
                lp.width = targetWidth
                channelCol.layoutParams = lp
            }
        }
    }

    private inner class GuideAdapter : RecyclerView.Adapter<GuideVH>() {
        /**
         * Stable ids tie holders to channels across notifications. Each id comes from the row's
         * string id via stableStringId.
         */
        init { setHasStableIds(true) }
        override fun getItemId(position: Int): Long = stableStringId(rows[position].id)
        override fun getItemCount(): Int = rows.size
        /**
         * There is a single view type: each holder gets a fresh LinearLayout root, which GuideVH
         * fills.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuideVH = GuideVH(LinearLayout(parent.context))
        override fun onBindViewHolder(holder: GuideVH, position: Int) {
            val row = rows[position]
            holder.boundPos = position
            holder.applyColumnWidth()

            if (row.isPlaying) {
                holder.playOrNumView.text = "▶"
                holder.playOrNumView.setTextColor(TvPalette.ACCENT)
                holder.chNameView.setTextColor(TvPalette.TEXT_ACCENT)
            } else {
                holder.playOrNumView.text = row.number.toString()
                holder.playOrNumView.setTextColor(TvPalette.TEXT_MUTED)
                holder.chNameView.setTextColor(TvPalette.TEXT_PRIMARY)
            }

            holder.chNameView.text = row.name
            holder.qualView.text = row.qualityLabel
            holder.starView.visibility = if (row.isFavorite) View.VISIBLE else View.GONE

            // Initials come from the first letters of the first two words, so "News Channel Two"
            // gives "NC". A blank name leaves nothing after the filter and falls back to "TV".
            val initials = row.name.trim().split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .take(2)
                .joinToString("") { it.first().uppercaseChar().toString() }
            holder.badgeFallback.text = initials.ifEmpty { "TV" }

            ChannelLogoCache.bind(holder.logoView, holder.badgeFallback, row.logoUrl, dp(context, 28))

            holder.bindBlocks(row.blocks)
            // Styles from the root's current focus, so a focused row rebound in place keeps its
            // focus ring.
            holder.applyRowStyle(row.isPlaying, holder.root.hasFocus())
            holder.updateNowLineMargin()
        }

        // Partial bind: layout payload updates the column width; update payload
        // refreshes number, colours, star, blocks and row style.
        override fun onBindViewHolder(holder: GuideVH, position: Int, payloads: MutableList<Any>) {
            // An empty payload list calls for a full bind, so it is routed to the two-argument
            // overload.
            if (payloads.isEmpty()) { onBindViewHolder(holder, position); return }
            val row = rows[position]
            holder.boundPos = position
            // Several payloads for one position can arrive together; each is applied in turn.
            for (payload in payloads) {
                when (payload) {
                    PAYLOAD_LAYOUT -> holder.applyColumnWidth()
                    PAYLOAD_UPDATE -> {
                        if (row.isPlaying) {
                            holder.playOrNumView.text = "▶"
                            holder.playOrNumView.setTextColor(TvPalette.ACCENT)
                            holder.chNameView.setTextColor(TvPalette.TEXT_ACCENT)
                        } else {
                            holder.playOrNumView.text = row.number.toString()
                            holder.playOrNumView.setTextColor(TvPalette.TEXT_MUTED)
                            holder.chNameView.setTextColor(TvPalette.TEXT_PRIMARY)
                        }
                        holder.starView.visibility = if (row.isFavorite) View.VISIBLE else View.GONE
                        holder.bindBlocks(row.blocks)
                        holder.applyRowStyle(row.isPlaying, holder.root.hasFocus())
                    }
                }
            }
        }
    }

    init {
        orientation = VERTICAL

        recyclerView = RecyclerView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            layoutManager = this@MichaudGuideListView.layoutManager
            adapter = guideAdapter
            // With no item animator, inserted and updated rows appear in place without animation.
            itemAnimator = null
            setHasFixedSize(true)
            // Keeps up to 12 off-screen holders for quick reuse when rows scroll back.
            setItemViewCacheSize(12)
            isVerticalScrollBarEnabled = false
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            // Rows can take focus until setListFocusable(false) blocks them.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        addView(recyclerView)
    }

    /**
     * Parses the rows, then notifies the adapter. If the old ids are a prefix of the new ones,
     * changed rows get an update payload and extra rows are inserted; otherwise everything is
     * rebound. Old a,b,c and new a,b,c,d,e updates the changed rows among the first three and
     * inserts 2 rows at index 3. New a,c,d rebinds all rows.
     */
    fun setRowsJson(jsonStr: String) {
        // A repeated string returns here, before parsing, notifying or flushing pending focus.
        if (jsonStr == lastRowsJson) return
        lastRowsJson = jsonStr

        val parsed = ArrayList<GuideRowData>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or that lack a non-empty id, are skipped.
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id", "")
                if (id.isEmpty()) continue
                val blocksArr = obj.optJSONArray("blocks")
                val blocks = ArrayList<GuideBlockData>(blocksArr?.length() ?: 1)
                if (blocksArr != null) {
                    for (j in 0 until blocksArr.length()) {
                        val block = blocksArr.optJSONObject(j) ?: continue
                        blocks += GuideBlockData(
                            title = block.optString("title", "No guide data"),
                            timeLabel = block.optString("timeLabel", ""),
                            flex = block.optDouble("flex", 1.0).toFloat().coerceAtLeast(0.14f),
                            isNow = block.optBoolean("isNow", false),
                            isEmpty = block.optBoolean("isEmpty", false),
                        )
                    }
                }
                parsed += GuideRowData(
                    id = id,
                    number = obj.optInt("number", i + 1),
                    name = obj.optString("name", ""),
                    qualityLabel = obj.optString("qualityLabel", "LIVE"),
                    logoUrl = obj.optString("logoUrl", "").ifEmpty { null },
                    isPlaying = obj.optBoolean("isPlaying", false),
                    isFavorite = obj.optBoolean("isFavorite", false),
                    blocks = blocks,
                )
            }
        } catch (e: Throwable) {
            // Keep the rows parsed before the error.
        }

        val prevRows = rows
        // The prefix check needs at least one previous row, so the first load always takes the
        // full rebind branch.
        if (prevRows.isNotEmpty() && parsed.size >= prevRows.size &&
            prevRows.indices.all { i -> prevRows[i].id == parsed[i].id }
        ) {
            // Same identity prefix, at least as many rows — patch changed rows in-place.
            rows = parsed
            for (i in prevRows.indices) {
                // Rows are compared with !=, so only rows whose data differs are notified. The
                // update payload goes only to rows whose name, quality label and logo are unchanged,
                // as the partial bind does not rebind those; the others take the full bind.
                if (prevRows[i] != parsed[i]) {
                    val p = prevRows[i]
                    val n = parsed[i]
                    guideAdapter.notifyItemChanged(i, PAYLOAD_UPDATE.takeIf {
                        p.name == n.name && p.qualityLabel == n.qualityLabel && p.logoUrl == n.logoUrl
                    })
                }
            }
            if (parsed.size > prevRows.size) {
                guideAdapter.notifyItemRangeInserted(prevRows.size, parsed.size - prevRows.size)
            }
        } else {
            // Identity diverged or first load — full rebind required.
            rows = parsed
            // A full rebind resets the pagination count, so the next focus near the end can ask
            // for more even at the same size.
            lastNeedMoreCount = -1
            guideAdapter.notifyDataSetChanged()
        }
        // Apply any deferred focus target now that rows are available.
        flushPendingFocus()
    }

    // Focus the row of focusChannelId, or the first row when it is not found.
    // The request is posted; a newer request replaces one still pending.
    private fun focusTargetChannel() {
        // Returns without doing anything while focus is blocked or there are no rows.
        // setFocusTarget and flushPendingFocus check the same conditions before calling.
        if (!listFocusable || rows.isEmpty()) return
        pendingFocusRunnable?.let { recyclerView.removeCallbacks(it) }
        // An empty focusChannelId, or one not found in rows, resolves to index 0.
        val rawIdx = if (focusChannelId.isNotEmpty()) {
            rows.indexOfFirst { it.id == focusChannelId }
        } else {
            -1
        }
        val idx = if (rawIdx >= 0) rawIdx else 0
        // The index is fixed when the request is posted. The runnable clears its own handle and
        // checks focusability and rows again, because setListFocusable or setRowsJson may run
        // first.
        pendingFocusRunnable = Runnable {
            pendingFocusRunnable = null
            if (listFocusable && rows.isNotEmpty()) {
                layoutManager.focusPositionPreservingScroll(recyclerView, idx)
            }
        }
        recyclerView.post(pendingFocusRunnable!!)
    }

    // Called by setListFocusable(true) and setRowsJson to apply a focus target
    // that was deferred until the list could take focus.
    private fun flushPendingFocus() {
        // Applies only when a target is stored, the list is focusable and rows exist. Otherwise
        // the target stays stored for the next call.
        if (pendingFocusTarget.isEmpty() || !listFocusable || rows.isEmpty()) return
        // The target is marked handled before focusing, so setting the same string again is
        // ignored.
        lastHandledFocusTarget = pendingFocusTarget
        pendingFocusTarget = ""
        focusTargetChannel()
    }

    fun setExpandedChannelCol(expanded: Boolean) {
        // Attached rows are resized here. Rows bound later pick up the width through
        // onBindViewHolder.
        if (expandedChannelCol == expanded) return
        expandedChannelCol = expanded
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val vh = recyclerView.getChildViewHolder(child) as? GuideVH
            vh?.let {
                it.applyColumnWidth()
                // A wider or narrower channel column changes the track width, so the now line is
                // recomputed.
                it.updateNowLineMargin()
            }
        }
    }

    fun setNowFraction(fraction: Double) {
        // Example: 1.3 becomes 0.96 and -0.1 becomes 0.02, keeping the line inside the track.
        val clamped = fraction.toFloat().coerceIn(0.02f, 0.96f)
        // Ignore changes smaller than 0.005.
        if (kotlin.math.abs(nowFraction - clamped) < 0.005f) return
        // Example: a move from 0.250 to 0.253 is ignored, while 0.250 to 0.256 repositions the
        // line in every attached row.
        nowFraction = clamped
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val vh = recyclerView.getChildViewHolder(child) as? GuideVH
            vh?.updateNowLineMargin()
        }
    }

    // ── Pagination sentinel ──────────────────────────────────────────────────

    fun setHasMore(more: Boolean) {
        // Turning hasMore off clears the sent count, so once it is on again the current size can
        // trigger onNeedMore.
        hasMore = more
        if (!more) lastNeedMoreCount = -1
    }

    /**
     * Blocking focus cancels the posted request and any pending one in the layout manager, and
     * clears focus held by a row.
     */
    fun setListFocusable(focusable: Boolean) {
        listFocusable = focusable
        if (!focusable) {
            pendingFocusRunnable?.let { recyclerView.removeCallbacks(it) }
            pendingFocusRunnable = null
            layoutManager.cancelPendingFocus()
            if (recyclerView.hasFocus()) recyclerView.clearFocus()
        }
        // Rows may take focus only while the list is focusable.
        recyclerView.descendantFocusability =
            if (focusable) ViewGroup.FOCUS_AFTER_DESCENDANTS
            else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The RecyclerView itself never takes focus; only its rows do.
        recyclerView.isFocusable = false
        // Becoming focusable applies a stored focus target, if rows exist.
        if (focusable) flushPendingFocus()
    }

    /**
     * Only stores the id; nothing moves until a target or nonce arrives. Call this before
     * setFocusRequestNonce so the nonce carries the new id.
     */
    fun setFocusChannelId(channelId: String) { focusChannelId = channelId }

    // Builds a "nonce:channelId" focus target from the current focus channel id.
    fun setFocusRequestNonce(nonce: Int) {
        // Nonces of 0 or less are ignored. A repeated nonce with the same channel id forms a
        // target that is already handled, so setFocusTarget skips it.
        if (nonce <= 0) return
        setFocusTarget("$nonce:$focusChannelId")
    }

    /**
     * Expects a positive integer before the first colon. "3:ch7" focuses ch7, while ":ch7",
     * "x:ch7" and "0:ch7" are dropped. Only the first colon splits, so the channel id may contain
     * more colons.
     */
    fun setFocusTarget(target: String) {
        val separator = target.indexOf(':')
        if (separator <= 0) return
        val nonce = target.substring(0, separator).toIntOrNull() ?: return
        // A repeat of the last applied target is ignored, so focusing the same channel again needs
        // a new nonce.
        if (nonce <= 0 || target == lastHandledFocusTarget) return
        // Set even when the target is deferred. A later setFocusChannelId before the flush changes
        // which row the deferred target focuses.
        focusChannelId = target.substring(separator + 1)
        if (!listFocusable || rows.isEmpty()) {
            // Store for deferred application: fires as soon as the list
            // becomes ready for focus.
            pendingFocusTarget = target
            return
        }
        // List is live — apply immediately.
        lastHandledFocusTarget = target
        pendingFocusTarget = ""
        focusTargetChannel()
    }
}
