/*
 * Fetches the matched EPG channel ids for one playlist, as JSON, from the XMLTV importer and
 * resolves the promise with that value.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class GetMatchedEpgChannelIdsJsonTask(
  private val promise: Promise,
  private val ctx: Context,
  private val playlistId: String
) : Runnable {
  override fun run() {
    promise.resolve(
      XmltvStreamImporter.getMatchedEpgChannelIdsJson(ctx, playlistId)
    )
  }
}
