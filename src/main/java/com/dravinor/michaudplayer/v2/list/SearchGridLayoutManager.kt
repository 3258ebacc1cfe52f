/*
 * A vertical grid layout manager that controls focus movement and scrolling for a grid of
 * focusable results. A predicate passed in by the caller decides which adapter positions can take
 * focus. Focus search checks that predicate row by row, so up and down presses stop at the edge of
 * the grid. A newly focused child is scrolled to sit a little above the middle of the list, unless
 * the one-shot suppressNextAutoCenter flag is set. focusPositionPreservingScroll sets that flag
 * before it requests focus, so focusing an item that is already visible does not scroll the list.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.max

internal class SearchGridLayoutManager(
    context: Context,
    spanCount: Int,
    private val isPositionFocusable: (Int) -> Boolean,
) : GridLayoutManager(context, spanCount, VERTICAL, false) {
    /**
     * When true, pressing up from the top focusable row keeps focus on the current item; when
     * false, returning null hands the search back to default handling.
     */
    var trapTopFocus: Boolean = true
    /**
     * One-shot flag that the next requestChildRectangleOnScreen call reads and clears; it skips
     * centering only if the child is already fully visible.
     */
    var suppressNextAutoCenter: Boolean = false

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Lays out half the list height beyond each edge, with a minimum of 320 px, so a 1080 px
        // list keeps 540 px of extra rows that focus search can reach.
        val buffer = max(height / 2, 320)
        extraLayoutSpace[0] = buffer
        extraLayoutSpace[1] = buffer
    }

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        val currentItem = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val currentPos = getPosition(currentItem)
        // Returning the focused view keeps focus where it is.
        if (currentPos == RecyclerView.NO_POSITION || itemCount == 0) return focused

        val spans = spanCount.coerceAtLeast(1)
        val currentRow = spanSizeLookup.getSpanGroupIndex(currentPos, spans)

        when (direction) {
            View.FOCUS_UP -> {
                val canMoveUp = hasFocusableAbove(currentPos)
                if (!canMoveUp) {
                    return if (trapTopFocus) focused else null
                }
            }
            View.FOCUS_DOWN -> {
                var canMoveDown = false
                for (pos in currentPos + 1 until itemCount) {
                    val row = spanSizeLookup.getSpanGroupIndex(pos, spans)
                    if (row > currentRow && isPositionFocusable(pos)) {
                        canMoveDown = true
                        break
                    }
                }
                // Nothing focusable in a later row, so focus stays put instead of leaving the
                // grid.
                if (!canMoveDown) return focused
            }
        }

        return super.onInterceptFocusSearch(focused, direction)
    }

    fun hasFocusableAbove(pos: Int): Boolean {
        if (pos <= 0 || itemCount == 0) return false
        val spans = spanCount.coerceAtLeast(1)
        val currentRow = spanSizeLookup.getSpanGroupIndex(pos, spans)
        // Scans backward all the way to index 0, so the cost grows with the position.
        for (prev in pos - 1 downTo 0) {
            val row = spanSizeLookup.getSpanGroupIndex(prev, spans)
            if (row < currentRow && isPositionFocusable(prev)) {
                return true
            }
        }
        return false
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        val parentHeight = parent.height
        if (parentHeight <= 0 || child.height <= 0) return false

        if (suppressNextAutoCenter) {
            suppressNextAutoCenter = false
            val isVisible = child.top >= 0 && child.bottom <= parentHeight
            if (isVisible) return false
        }

        // Keep the focused child slightly above the vertical center.
        val targetTop = ((parentHeight - child.height) * 0.42f).toInt()
        val delta = child.top - targetTop
        // Offsets of 4 px or less count as already in place.
        if (abs(delta) <= 4) return false
        // The list does not scroll past its ends; false means no scroll was made.
        if (delta < 0 && !parent.canScrollVertically(-1)) return false
        if (delta > 0 && !parent.canScrollVertically(1)) return false

        if (immediate) {
            parent.scrollBy(0, delta)
        } else {
            parent.smoothScrollBy(0, delta, null, 120)
        }
        return true
    }

    fun focusPositionPreservingScroll(recyclerView: RecyclerView, targetIdx: Int) {
        if (targetIdx < 0 || targetIdx >= itemCount) return
        val existing = findViewByPosition(targetIdx)
        if (existing != null) {
            val fullyVisible = existing.top >= 0 && existing.bottom <= recyclerView.height
            if (fullyVisible && existing.isFocusable) {
                suppressNextAutoCenter = true
                existing.requestFocus()
                return
            }
        }

        // The item is off screen or cannot take focus, so jump until its top lands at about a
        // third of the height, then focus it after layout.
        val coarseTop = (recyclerView.height * 0.34f).toInt().coerceAtLeast(0)
        scrollToPositionWithOffset(targetIdx, coarseTop)

        recyclerView.post {
            val holder = recyclerView.findViewHolderForAdapterPosition(targetIdx)
            if (holder != null && holder.itemView.isFocusable) {
                suppressNextAutoCenter = true
                holder.itemView.requestFocus()
            } else {
                // The holder is not bound yet, so retry once after 45 ms; if it is still missing,
                // focus does not move.
                recyclerView.postDelayed({
                    val delayedHolder = recyclerView.findViewHolderForAdapterPosition(targetIdx)
                    if (delayedHolder != null && delayedHolder.itemView.isFocusable) {
                        suppressNextAutoCenter = true
                        delayedHolder.itemView.requestFocus()
                    }
                }, 45)
            }
        }
    }
}
