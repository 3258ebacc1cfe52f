/*
 * When run, calls the XMLTV importer's clearPlaylistEpg for one playlist id and resolves the
 * promise with its result.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class ClearPlaylistEpgTask(
  private val promise: Promise,
  private val ctx: Context,
  private val playlistId: String
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.clearPlaylistEpg(ctx, playlistId))
  }
}
