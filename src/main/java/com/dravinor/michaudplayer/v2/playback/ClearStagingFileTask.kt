/*
 * When run, resolves the promise with the value returned by the catalog importer's
 * clearStagingFile.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class ClearStagingFileTask(
  private val promise: Promise,
  private val ctx: Context
) : Runnable {
  override fun run() {
    promise.resolve(XtreamCatalogImporter.clearStagingFile(ctx))
  }
}
