/*
 * Looks up the last-fetched value for one playlist through the XMLTV importer and resolves the
 * promise with it.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class GetLastFetchedTask(
  private val ctx: Context,
  private val playlistId: String,
  private val promise: Promise
) : Runnable {
  override fun run() {
    // The value is widened to Double before it crosses to JavaScript, whose numbers are all
    // doubles.
    promise.resolve(XmltvStreamImporter.getLastFetched(ctx, playlistId).toDouble())
  }
}
