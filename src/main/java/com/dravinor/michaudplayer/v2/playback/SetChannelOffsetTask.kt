/*
 * Hands a channel id, an offset in minutes and a channel name to the XMLTV importer's
 * setChannelOffset and resolves the promise with the result.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class SetChannelOffsetTask(
  private val promise: Promise,
  private val ctx: Context,
  private val channelId: String,
  private val offsetMinutes: Int,
  private val channelName: String
) : Runnable {
  override fun run() {
    promise.resolve(
      XmltvStreamImporter.setChannelOffset(
        ctx, channelId, offsetMinutes, channelName
      )
    )
  }
}
