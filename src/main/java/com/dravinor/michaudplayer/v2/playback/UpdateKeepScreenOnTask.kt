/*
 * Forwards the active and buffering flags to the module's updateKeepScreenOnState whenever this
 * runs.
 */
package com.dravinor.michaudplayer.v2.playback

internal class UpdateKeepScreenOnTask(
  private val module: MichaudTvPlaybackModule,
  private val active: Boolean,
  private val isBuffering: Boolean
) : Runnable {
  override fun run() {
    module.updateKeepScreenOnState(active, isBuffering)
  }
}
