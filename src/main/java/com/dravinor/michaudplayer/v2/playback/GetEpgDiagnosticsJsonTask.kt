/*
 * Asks the XMLTV importer for diagnostics JSON for one playlist and resolves the promise with it;
 * the caller's channel total is passed through unchanged.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class GetEpgDiagnosticsJsonTask(
  private val promise: Promise,
  private val ctx: Context,
  private val playlistId: String,
  private val totalChannels: Int
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.getEpgDiagnosticsJson(ctx, playlistId, totalChannels))
  }
}
