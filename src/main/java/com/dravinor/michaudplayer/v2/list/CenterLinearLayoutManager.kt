/*
 * A vertical LinearLayoutManager that steers DPAD focus between adjacent rows and keeps the
 * focused row near a point 42% of the way down the list's free height. Up and down focus searches
 * go to the neighbouring adapter position. Focus stays on the last row, and it stays on the first
 * row unless trapTopFocus is false. requestChildRectangleOnScreen scrolls a row that asks to be
 * shown toward that point, with shorter smooth scrolls while a key repeats.
 * focusPositionPreservingScroll restores focus to an index through one-shot layout listeners and
 * posted runnables. Each call bumps activeFocusGen, so callbacks left from earlier calls do
 * nothing.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import kotlin.math.abs

class CenterLinearLayoutManager(context: Context) : LinearLayoutManager(context, VERTICAL, false) {

    // Cache the RV (weak) so listeners can be removed safely later.
    private var weakRvRef: WeakReference<RecyclerView>? = null

    // ----- Short-lived, generation-based focus flow -----
    internal var activeFocusGen: Int = 0
    /**
     * Holds only the latest listener from attachOneShotLayoutFocus; a listener it overwrote is
     * cleaned up only by that listener's own generation check.
     */
    internal var pendingLayoutListener: View.OnLayoutChangeListener? = null

    /** Next focus must not auto-center (scrollToPositionWithOffset preserved list Y). */
    var suppressNextAutoCenter: Boolean = false

    /** Throttle smooth auto-center bursts during repeat DPAD holds. */
    private var lastFocusScrollTimeMs = 0L

    /**
     * When true, UP from row 0 returns the focused view so focus stays in the list; when false,
     * both focus hooks return null there so the framework may move focus outside.
     */
    var trapTopFocus: Boolean = true

    /**
     * Lays out extra pixels past both edges, which keeps off-screen neighbours available to
     * findViewByPosition; a height of 1080 gives 540 per side, and a 300 px list gets the 240
     * floor.
     */
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        val h = height
        extraLayoutSpace[0] = maxOf(h / 2, 240)
        extraLayoutSpace[1] = extraLayoutSpace[0]
    }

    /**
     * For UP or DOWN from inside a row, picks the adjacent adapter position instead of the
     * framework's geometric search. Returning null when that neighbour is not attached, visible
     * and focusable lets the normal search continue, which may end in onFocusSearchFailed.
     */
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) {
            return super.onInterceptFocusSearch(focused, direction)
        }
        val itemView = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val currentPos = getPosition(itemView)
        // Returning the focused view consumes the move without changing focus, for example while
        // the row has no adapter position yet.
        if (currentPos == RecyclerView.NO_POSITION || itemCount == 0) return focused

        return when (direction) {
            View.FOCUS_UP -> {
                if (currentPos <= 0) {
                    if (trapTopFocus) focused else null  // trap or let focus leave the list
                } else {
                    val prevView = findViewByPosition(currentPos - 1)
                    // Only return if view is ready to take focus AND is attached.
                    if (prevView != null && prevView.isAttachedToWindow && prevView.visibility == View.VISIBLE && prevView.isFocusable) prevView else null
                }
            }
            View.FOCUS_DOWN -> {
                if (currentPos >= itemCount - 1) {
                    focused  // last item keeps focus
                } else {
                    val nextView = findViewByPosition(currentPos + 1)
                    if (nextView != null && nextView.isAttachedToWindow && nextView.visibility == View.VISIBLE && nextView.isFocusable) nextView else null
                }
            }
            else -> super.onInterceptFocusSearch(focused, direction)
        }
    }

    /**
     * Runs when the normal search found nothing. The base call may lay out more rows, so the
     * adjacent position is looked up again afterwards. Falls back to the base result, then to the
     * current view, so focus leaves the list only on UP from row 0 with trapTopFocus false.
     */
    override fun onFocusSearchFailed(focused: View, focusDirection: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): View? {
        if (focusDirection != View.FOCUS_UP && focusDirection != View.FOCUS_DOWN) {
            return super.onFocusSearchFailed(focused, focusDirection, recycler, state)
        }
        val itemView = findContainingItemView(focused)
        val currentPos = itemView?.let { getPosition(it) } ?: RecyclerView.NO_POSITION

        // When trapTopFocus == false: let caller traverse out at the first item top boundary.
        if (focusDirection == View.FOCUS_UP && currentPos == 0 && !trapTopFocus) return null

        val baseResult = super.onFocusSearchFailed(focused, focusDirection, recycler, state)
        // The focused view is not inside a row, so use the base result or keep focus where it is.
        if (currentPos == RecyclerView.NO_POSITION) return baseResult ?: focused

        val targetPos = if (focusDirection == View.FOCUS_UP) currentPos - 1 else currentPos + 1
        return if (targetPos in 0 until itemCount) {
            findViewByPosition(targetPos)?.takeIf { it.isAttachedToWindow && it.isFocusable } ?: baseResult ?: focused
        } else {
            baseResult ?: focused
        }
    }

    /**
     * Replaces the default minimal scroll with one that puts the child's top at FOCUS_CENTER_BIAS
     * of the free height. Returning true tells the caller the request was handled; false leaves
     * the list where it is.
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        val rvH = parent.height
        if (rvH <= 0 || child.height <= 0) return false

        // List-position jump: child already fully visible — skip smooth re-center.
        if (suppressNextAutoCenter) {
            suppressNextAutoCenter = false
            // The flag is cleared even when the row is clipped, so a clipped row still falls
            // through to normal centering.
            if (child.top >= 0 && child.bottom <= rvH) return false
        }

        // With rvH 1000 and a 200 px child, target = 800 * 0.42 = 336; a child top of 500 gives dy
        // 164, and differences of 4 px or less are ignored.
        val target = ((rvH - child.height) * FOCUS_CENTER_BIAS).toInt()
        val dy = child.top - target
        if (abs(dy) <= 4) return false

        // Never auto-center past the list's top or bottom — at the ends,
        // let content sit naturally so scroll can fully reach the last item.
        if (dy < 0 && !parent.canScrollVertically(-1)) return false
        if (dy > 0 && !parent.canScrollVertically(1)) return false

        if (immediate) {
            parent.scrollBy(0, dy)
        } else {
            val now = SystemClock.uptimeMillis()
            // A focus scroll within 140 ms of the previous one counts as a held key and gets the
            // 55 ms duration instead of 95.
            val repeatHeld = (now - lastFocusScrollTimeMs) <= FOCUS_REPEAT_WINDOW_MS
            lastFocusScrollTimeMs = now
            val duration = if (repeatHeld) 55 else 95
            parent.smoothScrollBy(0, dy, null, duration)
        }
        return true
    }

    /** Removes any pending "after-scroll" focus listener ASAP (prevents double-focus and stale stealers). */
    fun cancelPendingFocus() {
        // Bumping the generation turns every posted runnable and listener from earlier calls into
        // a no-op, even when one cannot be removed here; weakRvRef is null until the first focus
        // call.
        activeFocusGen++
        pendingLayoutListener?.let { l -> weakRvRef?.get()?.removeOnLayoutChangeListener(l) }
        pendingLayoutListener = null
    }

    /**
     * Re-focus a known index. Does **not** smooth-center.
     * [exactTopPx] = pixel top inside RV to preserve. Guarded by [activeFocusGen].
     */
    fun focusPositionPreservingScroll(
        recyclerView: RecyclerView,
        targetIdx: Int,
        exactTopPx: Int? = null,
    ) {
        // Out-of-range indices and a list that blocks descendant focus are ignored.
        if (targetIdx !in 0 until itemCount) return
        if (recyclerView.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) return

        // Starts a new generation; gen, captured after the bump, identifies this call's callbacks.
        cancelPendingFocus()
        val gen = activeFocusGen
        weakRvRef = WeakReference(recyclerView)

        val rvW = recyclerView.width
        val rvH = recyclerView.height

        if (rvW <= 0 || rvH <= 0) {
            // RecyclerView not measured yet: wait for layout, then retry.
            attachOneShotLayoutFocus(recyclerView, gen) {
                // The retry calls this method again, which starts yet another generation.
                focusPositionPreservingScroll(recyclerView, targetIdx, exactTopPx)
            }
            return
        }

        val existing = findViewByPosition(targetIdx)
        if (existing != null && existing.isAttachedToWindow) {
            // The row exists but sits more than 2 px from the requested top, so it is repositioned
            // and focused on a later loop pass after layout.
            if (exactTopPx != null && abs(existing.top - exactTopPx) > 2) {
                scrollToPositionWithOffset(targetIdx, exactTopPx)
                recyclerView.requestLayout()
                recyclerView.post {
                    if (activeFocusGen != gen) return@post
                    findViewByPosition(targetIdx)?.let { applyFocusToView(gen, recyclerView, exactTopPx, it) }
                }
                return
            }
            val focused = applyFocusToView(gen, recyclerView, exactTopPx, existing)
            // If focus failed or a layout is pending, both a layout listener and a posted runnable
            // retry, and each skips a row that already has focus.
            if (!focused || recyclerView.isLayoutRequested) {
                attachOneShotLayoutFocus(recyclerView, gen) {
                    val after = findViewByPosition(targetIdx)
                    if (after != null && !after.hasFocus()) applyFocusToView(gen, recyclerView, exactTopPx, after)
                }
                recyclerView.post {
                    if (activeFocusGen != gen) return@post
                    val after = findViewByPosition(targetIdx)
                    if (after != null && after.isAttachedToWindow && !after.hasFocus()) {
                        applyFocusToView(gen, recyclerView, exactTopPx, after)
                    }
                }
            }
            return
        }

        // Place the exact top when known, else a layout-relative offset.
        scrollToPositionWithOffset(targetIdx, exactTopPx ?: (rvH * 0.38f).toInt().coerceAtLeast(0))

        // The target row is not laid out yet, so wait for the layout that
        // scrollToPositionWithOffset triggers.
        attachOneShotLayoutFocus(recyclerView, gen) {
            val vh = recyclerView.findViewHolderForAdapterPosition(targetIdx)
            val child = vh?.itemView ?: findViewByPosition(targetIdx)
            if (child != null) applyFocusToView(gen, recyclerView, exactTopPx, child)
        }

        // If the runnable finds the row first, it removes the pending listener so focus is not
        // applied a second time.
        recyclerView.post {
            if (activeFocusGen != gen) return@post
            val vh = recyclerView.findViewHolderForAdapterPosition(targetIdx)
            val child = vh?.itemView ?: findViewByPosition(targetIdx)
            if (child != null && child.isAttachedToWindow) {
                pendingLayoutListener?.let { recyclerView.removeOnLayoutChangeListener(it) }
                pendingLayoutListener = null
                applyFocusToView(gen, recyclerView, exactTopPx, child)
            }
        }
    }

    /**
     * The listener removes itself and runs onLaidOut on the first layout where the list has a
     * non-zero size. Once its generation is stale, it removes itself without running. Layouts at
     * zero size leave it registered.
     */
    private fun attachOneShotLayoutFocus(recyclerView: RecyclerView, gen: Int, onLaidOut: () -> Unit) {
        val l = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                if (activeFocusGen != gen) {
                    recyclerView.removeOnLayoutChangeListener(this)
                    if (pendingLayoutListener == this) pendingLayoutListener = null
                    return
                }
                if (recyclerView.width <= 0 || recyclerView.height <= 0) return
                recyclerView.removeOnLayoutChangeListener(this)
                if (pendingLayoutListener == this) pendingLayoutListener = null
                onLaidOut()
            }
        }
        pendingLayoutListener = l
        recyclerView.addOnLayoutChangeListener(l)
    }

    /**
     * Keep focus on the bound row; scroll only if clipped.
     */
    private fun applyFocusToView(
        gen: Int,
        recyclerView: RecyclerView,
        exactTopPx: Int?,
        child: View,
    ): Boolean {
        // A stale generation or a focus-blocking list means another request has taken over.
        if (activeFocusGen != gen) return false
        if (recyclerView.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) return false
        // An exact top means the row was placed on purpose, so centering is skipped here and,
        // through the flag, in requestChildRectangleOnScreen during requestFocus.
        if (exactTopPx != null) {
            suppressNextAutoCenter = true
        } else {
            ensureChildVisibleAndCentered(recyclerView, child)
        }
        if (!child.hasFocus()) child.requestFocus()
        // A row that already held focus, or refused it, never consumed the flag; it must not
        // skip centering on the next unrelated focus move.
        suppressNextAutoCenter = false
        return child.hasFocus()
    }

    /**
     * Scrolls only when the view is clipped; with rvH 1000, a 200 px view at top -50 gives
     * desiredTop 336 and dy -386, moving the content down 386 px.
     */
    private fun ensureChildVisibleAndCentered(recyclerView: RecyclerView, view: View) {
        val rvH = recyclerView.height
        if (rvH <= 0 || view.height <= 0) return

        val vTop = view.top
        val vBottom = view.bottom
        if (vTop >= 0 && vBottom <= rvH) return

        val desiredTop = ((rvH - view.height) * FOCUS_CENTER_BIAS).toInt()
        val dy = vTop - desiredTop
        if (dy != 0) recyclerView.scrollBy(0, dy)
    }

    /**
     * Moves position toward the FOCUS_CENTER_BIAS point. Smooth mode uses a custom scroller;
     * otherwise an attached row goes through ensureChildVisibleAndCentered and a missing row is
     * placed at a 38% offset.
     */
    fun scrollToPositionCentered(recyclerView: RecyclerView, position: Int, smooth: Boolean) {
        if (position !in 0 until itemCount) return

        if (smooth && recyclerView.height > 0) {
            val scroller = object : LinearSmoothScroller(recyclerView.context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                    SMOOTH_MS_PER_INCH / displayMetrics.densityDpi.toFloat()

                override fun calculateDtToFit(
                    viewStart: Int,
                    viewEnd: Int,
                    boxStart: Int,
                    boxEnd: Int,
                    snapPreference: Int,
                ): Int {
                    // Returns the delta that puts the view's start at the bias point of the box;
                    // with box 0..1000 and view 500..700, desiredStart is 336 and the result is
                    // -164.
                    val desiredStart = boxStart + (boxEnd - boxStart - (viewEnd - viewStart)) * FOCUS_CENTER_BIAS
                    return desiredStart.toInt() - viewStart
                }
            }
            scroller.targetPosition = position
            startSmoothScroll(scroller)
            return
        }

        if (recyclerView.height > 0) {
            val view = findViewByPosition(position)
            if (view != null) {
                ensureChildVisibleAndCentered(recyclerView, view)
                return
            }
        }
        // The row is not laid out or the list is unmeasured; the offset is 38% of the height, or 0
        // when the height is 0.
        scrollToPositionWithOffset(position, (recyclerView.height * 0.38f).toInt().coerceAtLeast(0))
        recyclerView.requestLayout()
    }

    companion object {
        // Desired focus Y as a fraction of the free list height. Higher value => further from top.
        private const val FOCUS_CENTER_BIAS = 0.42f
        /**
         * Two focus scrolls closer together than this count as a held-key repeat.
         */
        private const val FOCUS_REPEAT_WINDOW_MS = 140L
        /**
         * Smooth-scroll speed in milliseconds per inch, turned into a per-pixel speed through
         * densityDpi.
         */
        private const val SMOOTH_MS_PER_INCH: Float = 42.0f
    }
}
