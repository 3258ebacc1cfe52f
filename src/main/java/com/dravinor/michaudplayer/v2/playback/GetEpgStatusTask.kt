/*
 * Resolves the promise with whatever the XMLTV importer's getEpgStatus returns for the given
 * playlist id.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class GetEpgStatusTask(
  private val promise: Promise,
  private val ctx: Context,
  private val playlistId: String
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.getEpgStatus(ctx, playlistId))
  }
}
