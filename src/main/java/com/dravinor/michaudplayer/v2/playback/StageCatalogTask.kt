/*
 * Converts a loosely typed options map into typed arguments for the catalog importer's
 * stageCatalogToFile, then resolves the promise with its result.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class StageCatalogTask(
  private val ctx: Context,
  private val hostUrl: String,
  private val username: String,
  private val password: String,
  private val opts: Map<String, Any?>,
  private val movieCats: Set<String>,
  private val seriesCats: Set<String>,
  private val loadAllMovies: Boolean,
  private val loadAllSeries: Boolean,
  private val promise: Promise
) : Runnable {
  override fun run() {
    // Missing or mistyped options fall back: kind must be the String m3u, both flags must be
    // exactly true, and selectedLiveCatIds keeps only Strings, so ["3", 5] gives {"3"}.
    promise.resolve(
      XtreamCatalogImporter.stageCatalogToFile(
        ctx, hostUrl, username, password,
        (opts["kind"] as? String) == "m3u",
        opts["includeLive"] == true,
        (opts["selectedLiveCatIds"] as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet(),
        opts["loadAllLive"] == true,
        movieCats,
        seriesCats,
        loadAllMovies,
        loadAllSeries
      )
    )
  }
}
