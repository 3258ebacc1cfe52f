/*
 * Passes a line offset and a line limit to the catalog importer's readStagingChunk and resolves
 * the promise with whatever it returns.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class ReadStagingChunkTask(
  private val promise: Promise,
  private val ctx: Context,
  private val offsetLines: Int,
  private val limitLines: Int
) : Runnable {
  override fun run() {
    promise.resolve(XtreamCatalogImporter.readStagingChunk(ctx, offsetLines, limitLines))
  }
}
