/*
 * Hands a JSON configuration string to the XMLTV importer's updateSourcePrioritiesAndOffsets and
 * resolves the promise with whatever it returns.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class UpdateSourcePrioritiesTask(
  private val promise: Promise,
  private val ctx: Context,
  private val configJson: String
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.updateSourcePrioritiesAndOffsets(ctx, configJson))
  }
}
