/*
 * Passes channel id, XMLTV channel id, display name and channel name to setManualOverride and
 * resolves the promise with its result; all four are Strings, so order mistakes still compile.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class SetManualOverrideTask(
  private val promise: Promise,
  private val ctx: Context,
  private val channelId: String,
  private val xmlChannelId: String,
  private val displayName: String,
  private val channelName: String
) : Runnable {
  override fun run() {
    promise.resolve(
      XmltvStreamImporter.setManualOverride(
        ctx, channelId, xmlChannelId, displayName, channelName
      )
    )
  }
}
