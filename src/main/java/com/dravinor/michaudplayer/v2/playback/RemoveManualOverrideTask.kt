/*
 * Calls the XMLTV importer's removeManualOverride for one channel id and resolves the promise with
 * its result.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class RemoveManualOverrideTask(
  private val promise: Promise,
  private val ctx: Context,
  private val channelId: String
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.removeManualOverride(ctx, channelId))
  }
}
