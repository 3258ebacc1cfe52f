/*
 * A vertical grid layout manager that steers D-pad focus between cells and scrolls the focused
 * cell toward a fixed point in the viewport. onInterceptFocusSearch works out the neighbour index
 * from row and column arithmetic before the framework searches. onFocusSearchFailed handles the
 * vertical moves that the framework could not resolve. requestChildRectangleOnScreen runs when a
 * child asks to be shown and scrolls it to about 42% of the free height.
 * focusPositionPreservingScroll sets suppressNextAutoCenter only around its requestFocus call, so
 * a cell that is already fully visible is not re-centred.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

class CenterGridLayoutManager(
    context: Context,
    spanCount: Int
) : GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false) {

    /**
     * Uptime of the last animated focus scroll, used to pick a shorter animation when keys repeat
     * quickly.
     */
    private var lastFocusScrollTimeMs = 0L

    /**
     * One-shot flag, read and cleared by the next requestChildRectangleOnScreen call.
     */
    var suppressNextAutoCenter = false

    /**
     * When true, UP from the first row keeps focus in place; when false, focus may leave the grid
     * upward.
     */
    var trapTopFocus: Boolean = true

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Lays out extra items at both ends (half the height, at least 320 px), so nearby cells
        // exist as views for focus moves and findViewByPosition.
        val extra = max(height / 2, 320)
        extraLayoutSpace[0] = extra
        extraLayoutSpace[1] = extra
    }

    override fun onInterceptFocusSearch(focused: android.view.View, direction: Int): android.view.View? {
        val containing = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val current = getPosition(containing)
        // Returning focused consumes the key, so focus stays where it is.
        if (current == RecyclerView.NO_POSITION || itemCount == 0) return focused
        val cols = spanCount.coerceAtLeast(1)
        val row = current / cols
        val col = current % cols
        val targetPos = when (direction) {
            android.view.View.FOCUS_LEFT  -> {
                if (col == 0) return focused
                current - 1
            }
            android.view.View.FOCUS_RIGHT -> {
                // Also stops at the last item of a short final row.
                if (col == cols - 1 || current >= itemCount - 1) return focused
                current + 1
            }
            android.view.View.FOCUS_UP    -> {
                if (current < cols) {
                    // Null lets the framework keep searching outside the grid.
                    if (trapTopFocus) return focused else return null
                } else {
                    current - cols
                }
            }
            android.view.View.FOCUS_DOWN  -> {
                // Example with 3 columns and 8 items: from 4, down gives 7. From 5, 8 is out of
                // range, but row 1 is above the last row ((8-1)/3 = 2), so focus goes to the last
                // item, 7.
                val candidate = current + cols
                if (candidate < itemCount)
                    candidate
                else if (row < (itemCount - 1) / cols) 
                    itemCount - 1
                else 
                    return focused
            }
            else -> return super.onInterceptFocusSearch(focused, direction)
        }
        // The target must be a laid-out, visible and focusable view; otherwise the fallback below
        // applies.
        val target = findViewByPosition(targetPos)
        if (target?.isAttachedToWindow == true && target.visibility == android.view.View.VISIBLE && target.isFocusable) {
            return target
        }
        // Horizontal moves stay on the current item; vertical moves fall through to the framework.
        return if (direction == android.view.View.FOCUS_LEFT || direction == android.view.View.FOCUS_RIGHT) focused else null
    }

    override fun onFocusSearchFailed(
        focused: android.view.View,
        focusDirection: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): android.view.View? {
        if (focusDirection != android.view.View.FOCUS_UP && focusDirection != android.view.View.FOCUS_DOWN) {
            return super.onFocusSearchFailed(focused, focusDirection, recycler, state)
        }
        val containing = findContainingItemView(focused)
        val current = containing?.let { getPosition(it) } ?: RecyclerView.NO_POSITION
        val cols = spanCount.coerceAtLeast(1)

        // On the first row with trapping off, null lets focus leave the grid.
        if (focusDirection == android.view.View.FOCUS_UP &&
            current in 0 until cols &&
            !trapTopFocus
        ) {
            return null
        }

        // The framework is called first, and its result is the fallback when the computed target
        // is not usable.
        val framework = super.onFocusSearchFailed(focused, focusDirection, recycler, state)
        if (current == RecyclerView.NO_POSITION) return framework ?: focused

        val targetPos = when (focusDirection) {
            // Unlike the intercept path, both directions clamp: with 3 columns and 9 items, DOWN
            // from 7 gives min(10, 8) = 8, and UP from 1 gives 0.
            android.view.View.FOCUS_UP   -> (current - cols).coerceAtLeast(0)
            else                         -> min(current + cols, itemCount - 1)
        }
        if (targetPos !in 0 until itemCount) return framework ?: focused

        val target = findViewByPosition(targetPos)
        return if (target?.isAttachedToWindow == true && target.isFocusable) target else framework
            ?: focused
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: android.view.View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        val parentHeight = parent.height
        // Unmeasured views cause no scroll.
        if (parentHeight <= 0 || child.height <= 0) return false

        // A fully visible child focused by focusPositionPreservingScroll stays where it is.
        if (suppressNextAutoCenter) {
            suppressNextAutoCenter = false
            if (child.top >= 0 && child.bottom <= parentHeight) return false
        }

        // Example: parent 1000 px and child 200 px give targetY 336, so a child whose top is at
        // 600 scrolls by 264.
        val targetY = ((parentHeight - child.height) * 0.42f).toInt()
        val delta = child.top - targetY
        // A delta of 4 px or less counts as already in place, which avoids tiny jitter scrolls.
        if (kotlin.math.abs(delta) <= 4) return false
        // At the scroll limits it returns false, so cells near the ends stay where they are.
        if (delta < 0 && !parent.canScrollVertically(-1)) return false
        if (delta > 0 && !parent.canScrollVertically(1)) return false

        if (immediate) {
            parent.scrollBy(0, delta)
        } else {
            val now = SystemClock.uptimeMillis()
            // Use a shorter duration when focus moves in quick succession.
            val baseDuration = 95
            val betweenDuration = 55
            // A focus move within 140 ms of the previous scroll animates in 55 ms instead of 95.
            val moveDuration = if (now - lastFocusScrollTimeMs <= 140L) betweenDuration else baseDuration
            lastFocusScrollTimeMs = now
            parent.smoothScrollBy(0, delta, null, moveDuration)
        }
        return true
    }

    fun focusPositionPreservingScroll(recyclerView: RecyclerView, targetIdx: Int) {
        // Out-of-range indices, including every index when the list is empty, do nothing.
        if (targetIdx !in 0 until itemCount) return
        val existing = findViewByPosition(targetIdx)
        if (existing != null && existing.top >= 0 && existing.bottom <= recyclerView.height) {
            suppressNextAutoCenter = true
            existing.requestFocus()
            // Cleared in case requestFocus did not reach requestChildRectangleOnScreen.
            suppressNextAutoCenter = false
            return
        }
        // Other targets are scrolled so their top sits 38% down the list, then focused once they
        // are laid out.
        val offset = (recyclerView.height * 0.38f).toInt().coerceAtLeast(0)
        scrollToPositionWithOffset(targetIdx, offset)
        // The view holder is bound only after the next layout pass, hence post; a second try after
        // 40 ms covers a layout that has not yet finished.
        recyclerView.post {
            val holder = recyclerView.findViewHolderForAdapterPosition(targetIdx)
            if (holder != null) holder.itemView.requestFocus()
            else recyclerView.postDelayed({
                recyclerView.findViewHolderForAdapterPosition(targetIdx)?.itemView?.requestFocus()
            }, 40L)
        }
    }
}
