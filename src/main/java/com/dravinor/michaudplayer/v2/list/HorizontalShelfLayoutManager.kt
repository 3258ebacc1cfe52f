/*
 * Lays shelf items out in a horizontal row and keeps D-pad left/right focus on the adjacent
 * adapter position. onInterceptFocusSearch tries that neighbor first, and onFocusSearchFailed
 * tries it again after the base class has had its turn. At either end of the row, focus stays
 * where it is. Focused children scroll so their left edge sits at 16% of the width, and
 * focusPositionPreservingScroll uses the same offset before focusing an off-screen position.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.max

class HorizontalShelfLayoutManager(context: Context) :
    LinearLayoutManager(context, HORIZONTAL, false) {

    /**
     * Lays out half the width beyond each edge, at least 260 px, so neighbors already exist when
     * focus moves to them; a 1920 px width gives 960 per side, and a 400 px width gives 260.
     */
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        val extra = (width / 2).coerceAtLeast(260)
        extraLayoutSpace[0] = extra
        extraLayoutSpace[1] = extra
    }

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
            return super.onInterceptFocusSearch(focused, direction)
        }

        val itemView =
            findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val position = getPosition(itemView)
        // Returning the focused view ends the search with focus unchanged, while returning null
        // lets the default focus finder run.
        if (position == RecyclerView.NO_POSITION) return focused
        val total = itemCount
        if (total == 0) return focused

        if (direction == View.FOCUS_LEFT) {
            // At the first item, a left press stays put rather than leaving the row.
            if (position <= 0) return focused
            val prev = position - 1
            val prevView = findViewByPosition(prev)
            return if (prevView != null && prevView.isAttachedToWindow && prevView.visibility == View.VISIBLE && prevView.isFocusable) {
                prevView
            } else {
                null
            }
        }

        // The same edge rule applies on the right: the last item keeps focus.
        if (position >= total - 1) return focused
        val next = position + 1
        val nextView = findViewByPosition(next)
        return if (nextView != null && nextView.isAttachedToWindow && nextView.visibility == View.VISIBLE && nextView.isFocusable) {
            nextView
        } else {
            null
        }
    }

    override fun onFocusSearchFailed(
        focused: View,
        focusDirection: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): View? {
        if (focusDirection != View.FOCUS_LEFT && focusDirection != View.FOCUS_RIGHT) {
            return super.onFocusSearchFailed(focused, focusDirection, recycler, state)
        }

        val itemView =
            focused.let { findContainingItemView(it) }
        val currentPosition = if (itemView != null) getPosition(itemView) else RecyclerView.NO_POSITION

        // The base call runs first because it may lay out more children in the search direction,
        // so the neighbor lookup below can find a view that was not attached before.
        val base = super.onFocusSearchFailed(focused, focusDirection, recycler, state)

        if (currentPosition != RecyclerView.NO_POSITION) {
            val step = if (focusDirection == View.FOCUS_LEFT) -1 else 1
            val neighborPos = currentPosition + step
            if (neighborPos in 0 until itemCount) {
                val neighborView = findViewByPosition(neighborPos)
                if (neighborView != null && neighborView.isAttachedToWindow && neighborView.isFocusable) {
                    return neighborView
                }
            }
        }

        // With no neighbor and no base result, focus stays on the current view instead of leaving
        // the row.
        return base ?: focused
    }

    /**
     * Scrolls so the child's left edge sits at 16% of the parent width; returns true when it scrolled.
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        val parentWidth = parent.width
        if (parentWidth <= 0 || child.width <= 0) return false

        // With a 1000 px parent the target is 160, so a child at left 500 gives a delta of 340 and
        // scrolls right.
        val targetLeft = (parentWidth * 0.16f).toInt()
        val delta = child.left - targetLeft

        // A 4 px tolerance avoids scrolling again for tiny offsets.
        if (abs(delta) <= 4) return false
        // Reports no scroll when the list is already at that end.
        if (delta < 0 && !parent.canScrollHorizontally(-1)) return false
        if (delta > 0 && !parent.canScrollHorizontally(1)) return false

        if (immediate) {
            parent.scrollBy(delta, 0)
        } else {
            parent.smoothScrollBy(delta, 0, null, 120)
        }
        return true
    }

    /**
     * Focuses an adapter position and scrolls only when the item is not fully on screen;
     * out-of-range indices are ignored.
     */
    fun focusPositionPreservingScroll(recyclerView: RecyclerView, targetIdx: Int) {
        if (targetIdx < 0 || targetIdx >= itemCount) return
        val visible = findViewByPosition(targetIdx)
        if (visible != null && visible.left >= 0 && visible.right <= recyclerView.width) {
            visible.requestFocus()
            return
        }

        scrollToPositionWithOffset(targetIdx, max(0, (recyclerView.width * 0.16f).toInt()))
        // Focus is requested in a posted task because the scroll only takes effect on the next
        // layout pass.
        recyclerView.post {
            val holder = recyclerView.findViewHolderForAdapterPosition(targetIdx)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                // If the holder is still not bound, one retry runs 40 ms later; if that also finds
                // nothing, the focus request is dropped.
                recyclerView.postDelayed({
                    recyclerView.findViewHolderForAdapterPosition(targetIdx)?.itemView?.requestFocus()
                }, 40)
            }
        }
    }
}
