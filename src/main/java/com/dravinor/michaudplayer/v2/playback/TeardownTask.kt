package com.dravinor.michaudplayer.v2.playback

import android.view.WindowManager

/** Stops the buffering watchdog, releases the media session, clears keep-screen-on and
 *  finishes the current activity's task. */
internal class TeardownTask(private val module: MichaudTvPlaybackModule) : Runnable {
  override fun run() {
    // Unposts the watchdog before clearing the field, so a pending run cannot fire after teardown.
    module.bufferingWatchdog?.let { module.mainHandler.removeCallbacks(it) }
    module.bufferingWatchdog = null
    // The session is deactivated before release. A null session skips both calls.
    module.mediaSession?.isActive = false
    module.mediaSession?.release()
    module.mediaSession = null
    val activity = module.appContext.currentActivity
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    activity?.finishAndRemoveTask()
  }
}
