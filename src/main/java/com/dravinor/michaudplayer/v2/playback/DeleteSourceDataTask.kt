/*
 * Passes one source id to the XMLTV importer's deleteSourceData on whichever thread runs it, then
 * resolves the promise with the result.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class DeleteSourceDataTask(
  private val promise: Promise,
  private val ctx: Context,
  private val sourceId: String
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.deleteSourceData(ctx, sourceId))
  }
}
