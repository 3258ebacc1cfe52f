package com.dravinor.michaudplayer.v2.focus

import android.os.SystemClock
import android.view.KeyEvent

/**
 * Minimal bridge so the JS/RN layer can receive remote DPAD and channel key actions.
 * Events are only delivered when the React side sets [emitter].
 */
object TvRemoteKeyBridge {
  @Volatile
  var emitter: ((String) -> Unit)? = null

  /**
   * When true, forward DPAD UP/DOWN and channel keys for zapping.
   */
  @Volatile
  var fullscreenZapEnabled: Boolean = false

  /**
   * When true, consume the first DPAD LEFT of a press/hold burst and notify JS to restore
   * keyboard focus onto the highlighted guide category.
   */
  @Volatile
  var interceptLeftForCategories: Boolean = false

  /**
   * Alternative to [interceptLeftForCategories] when JS exposes more than one DPAD LEFT action.
   * Values: none, open_rail, restore_categories, return_from_schedule.
   */
  @Volatile
  var navLeftAction: String = "none"

  /**
   * When true, consume the first DPAD RIGHT and notify JS to close the expanded rail.
   */
  @Volatile
  var interceptRightToCloseRail: Boolean = false

  /** When true, DPAD left/right emits scrub_* instead of guide navigation. */
  @Volatile
  var vodScrubEnabled: Boolean = false

  @Volatile
  var railFocused: Boolean = false

  @Volatile
  var railExpanded: Boolean = false

  /**
   * Plain fields: only handleKeyEvent reads or writes them.
   */
  private var consumedLeftDown = false
  private var consumedRightDown = false
  private var consumedZapKeyCode = 0
  private var consumedScrubKeyCode = 0
  private var lastRepeatNavMs = 0L
  private var lastZapEmitMs = 0L
  private var lastScrubEmitMs = 0L

  fun handleKeyEvent(event: KeyEvent): Boolean {
    val code = event.keyCode
    val isTrackedNav =
      code == KeyEvent.KEYCODE_DPAD_UP ||
        code == KeyEvent.KEYCODE_DPAD_DOWN ||
        code == KeyEvent.KEYCODE_DPAD_LEFT ||
        code == KeyEvent.KEYCODE_DPAD_RIGHT
    val isZapChannelKey =
      code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN
    // Keys other than the four DPAD directions and channel up/down pass through untouched.
    if (!isTrackedNav && !isZapChannelKey) return false

    val now = SystemClock.uptimeMillis()

    // Fullscreen zap (DPAD UP/DOWN and channel keys -> zap_next/zap_prev) is checked first,
    // then VOD scrub (DPAD LEFT/RIGHT -> scrub_back_N/scrub_fwd_N).

    if (fullscreenZapEnabled && (code == KeyEvent.KEYCODE_DPAD_UP ||
        code == KeyEvent.KEYCODE_DPAD_DOWN ||
        isZapChannelKey)
    ) {
      // An UP is swallowed only when its DOWN was, so the view tree never sees an unpaired UP.
      if (event.action == KeyEvent.ACTION_UP) {
        if (consumedZapKeyCode == code) {
          consumedZapKeyCode = 0
          return true
        }
        return false
      }
      if (event.action == KeyEvent.ACTION_DOWN) {
        // Recorded before throttling, so the release of a throttled hold is still swallowed.
        consumedZapKeyCode = code
        if (event.repeatCount > 0) {
          // Repeats queued over 120ms ago are dropped so a backlog does not burst after release.
          if (now - event.eventTime > 120) return true
          // At most one zap per 140ms. With repeats every 50ms, roughly every third repeat emits.
          if (now - lastZapEmitMs < 140) return true
        }
        lastZapEmitMs = now
        // DPAD UP and CHANNEL DOWN zap to the previous channel; DPAD DOWN and CHANNEL UP zap to
        // the next.
        val zapUp = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN
        emitter?.invoke(if (zapUp) "zap_prev" else "zap_next")
        return true
      }
      return false
    }

    if (vodScrubEnabled && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
      if (event.action == KeyEvent.ACTION_UP) {
        if (consumedScrubKeyCode == code) {
          consumedScrubKeyCode = 0
          return true
        }
        return false
      }
      if (event.action == KeyEvent.ACTION_DOWN) {
        consumedScrubKeyCode = code
        val rep = event.repeatCount
        if (rep > 0) {
          if (now - event.eventTime > 120) return true
          // Holding longer scrubs faster. Repeats 1-4 wait 130ms with step 1, 5-12 wait 110ms with
          // step 2, 13 and up wait 95ms with step 3. The initial press (rep 0) is never throttled.
          val minGap = when {
            rep > 12 -> 95L
            rep >= 5 -> 110L
            else -> 130L
          }
          if (now - lastScrubEmitMs < minGap) return true
        }
        lastScrubEmitMs = now
        val step =
          when {
            rep > 12 -> 3
            rep >= 5 -> 2
            else -> 1
          }
        val cmd = if (code == KeyEvent.KEYCODE_DPAD_LEFT) "scrub_back_" else "scrub_fwd_"
        emitter?.invoke(cmd + step.toString())
        return true
      }
      return false
    }

    if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
      // Swallows the release only of a LEFT that was consumed on DOWN.
      if (event.action == KeyEvent.ACTION_UP && consumedLeftDown) {
        consumedLeftDown = false
        return true
      }
      // While the rail has focus every LEFT DOWN is consumed. Only an initial press on a collapsed
      // rail emits.
      if (event.action == KeyEvent.ACTION_DOWN && railFocused) {
        if (!railExpanded && event.repeatCount == 0) {
          consumedLeftDown = true
          emitter?.invoke("left_expand_rail")
        }
        // Keep OS from stealing DPAD LEFT while rail has focus.
        return true
      }
      val needWork =
        navLeftAction == "restore_categories" ||
          navLeftAction == "open_rail" ||
          navLeftAction == "return_from_schedule" ||
          interceptLeftForCategories
      if (event.action == KeyEvent.ACTION_DOWN && needWork) {
        if (event.repeatCount == 0) {
          val action = navLeftAction
          // One-shot: both flags clear so the next LEFT navigates normally until JS re-arms them.
          navLeftAction = "none"
          interceptLeftForCategories = false
          consumedLeftDown = true
          // Any other value, including "none" with interceptLeftForCategories set, maps to
          // left_restore_categories.
          val eventName =
            when (action) {
              "open_rail" -> "left_open_rail"
              "return_from_schedule" -> "left_return_from_schedule"
              else -> "left_restore_categories"
            }
          emitter?.invoke(eventName)
        }
        return true
      }
    }
    if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
      if (event.action == KeyEvent.ACTION_UP && consumedRightDown) {
        consumedRightDown = false
        return true
      }
      if (event.action == KeyEvent.ACTION_DOWN && interceptRightToCloseRail) {
        if (event.repeatCount == 0) {
          // One-shot like the LEFT intercept; JS must re-arm it.
          interceptRightToCloseRail = false
          consumedRightDown = true
          emitter?.invoke("right_close_rail")
        }
        return true
      }
    }
    // Releasing a nav key resets the throttle so the next hold's first repeat is not delayed. The
    // UP itself passes through.
    if (isTrackedNav && event.action == KeyEvent.ACTION_UP) {
      lastRepeatNavMs = 0L
      return false
    }
    if (isTrackedNav && event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
      // Drop stale held-key events first so queued repeats don't burst after release/idle.
      if (now - event.eventTime > 90) return true
      // Held DPAD navigation is limited to one repeat per 72ms. Repeats dropped by this check are
      // consumed.
      if (now - lastRepeatNavMs < 72) return true
      lastRepeatNavMs = now
    }
    return false
  }
}
