package com.dravinor.michaudplayer.v2.focus

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max

/**
 * Keeps focused views inside vertical ScrollViews centered vertically (TV-first).
 * Runs for both TV and mobile flavors; if no vertical ScrollView ancestor exists
 * between the focused view and the activity root, the helper bails out quietly.
 */
object ScrollFocusCenterHelper {
  /**
   * Activity keys are weak, so an activity that is never detached does not stay reachable through
   * this singleton.
   */
  private val listeners = WeakHashMap<Activity, ViewTreeObserver.OnGlobalFocusChangeListener>()

  fun attach(activity: Activity) {
    // Attaching twice for the same activity is a no-op, so only one listener is registered.
    if (listeners.containsKey(activity)) return
    val decor = activity.window?.decorView ?: return
    val listener =
      ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        if (newFocus == null) return@OnGlobalFocusChangeListener
        if (!newFocus.isAttachedToWindow) return@OnGlobalFocusChangeListener
        val nearest = findNearestVerticalScrollView(newFocus) ?: return@OnGlobalFocusChangeListener
        if (nearest.height <= 0 || nearest.childCount == 0) {
          return@OnGlobalFocusChangeListener
        }
        val child = nearest.getChildAt(0) ?: return@OnGlobalFocusChangeListener
        // Example: content 1500px tall in a 900px viewport gives maxScroll 600. Content that fits
        // needs no scrolling.
        val maxScroll = max(0, child.height - nearest.height)
        if (maxScroll <= 0) return@OnGlobalFocusChangeListener

        val r = Rect()
        try {
          r.set(0, 0, newFocus.width, newFocus.height)
          // Throws IllegalArgumentException when the view is not a descendant of nearest, for
          // example after a detach mid-change; the event is ignored.
          nearest.offsetDescendantRectToMyCoords(newFocus, r)
        } catch (_: IllegalArgumentException) {
          return@OnGlobalFocusChangeListener
        }

        val scrollY = nearest.scrollY
        val viewH = nearest.height
        val childTop = r.top
        val childBottom = r.bottom
        val topOnScreen = childTop - scrollY
        val bottomOnScreen = childBottom - scrollY
        // 24dp margin; at density 2.0 this is 48px.
        val pad = (24 * nearest.resources.displayMetrics.density).toInt()

        // Scroll that centres the row. Example: top 1000, row 100, viewport 900 gives 1000 - 400 =
        // 600, clamped to [0, maxScroll].
        val target =
          (childTop - (viewH - r.height()) / 2).coerceIn(0, maxScroll)

        val offscreen = topOnScreen < pad || bottomOnScreen > viewH - pad
        // Edge bands are the outer 22% of the viewport. With a 900px viewport they are above 198px
        // or below 702px.
        val bias = (viewH * 0.22f).toInt()
        val nearEdge = topOnScreen < bias || bottomOnScreen > (viewH * 0.78f).toInt()

        // Keep scrolling conservative: only do a big centering scroll when the focused row is
        // offscreen, and only do small nudges when focus is near the viewport edges.
        if (offscreen && abs(target - scrollY) > 4) {
          // Posted so the scroll runs after the current focus change has finished dispatching.
          nearest.post {
            nearest.smoothScrollTo(nearest.scrollX, target)
          }
        } else if (nearEdge && abs(target - scrollY) > 12) {
          nearest.post {
            nearest.smoothScrollTo(nearest.scrollX, target)
          }
        }
      }
    decor.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
    listeners[activity] = listener
  }

  fun detach(activity: Activity) {
    val listener = listeners.remove(activity) ?: return
    val decor = activity.window?.decorView ?: return
    val vto = decor.viewTreeObserver ?: return
    if (vto.isAlive) {
      vto.removeOnGlobalFocusChangeListener(listener)
    }
  }

  private fun findNearestVerticalScrollView(view: View): ScrollView? {
    var p: ViewParent? = view.parent
    // Stops at the first parent that is not a View, the top of the hierarchy.
    while (p is View) {
      // Checked before ScrollView, so a horizontal strip nested inside a vertical list leaves
      // vertical scrolling alone.
      if (p is HorizontalScrollView) {
        // Do not steal vertical centering from horizontal strips.
        return null
      }
      if (p is ScrollView) {
        return p
      }
      p = p.parent
    }
    return null
  }
}
