/*
 * Asks the XMLTV importer for logos of the listed EPG channel ids within one playlist and resolves
 * the promise with the JSON result.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class QueryChannelLogosJsonTask(
  private val promise: Promise,
  private val ctx: Context,
  private val playlistId: String,
  private val epgChannelIds: List<String>
) : Runnable {
  override fun run() {
    promise.resolve(
      XmltvStreamImporter.queryChannelLogosJson(ctx, playlistId, epgChannelIds)
    )
  }
}
