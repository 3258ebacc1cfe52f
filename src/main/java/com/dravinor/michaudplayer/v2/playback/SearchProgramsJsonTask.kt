/*
 * Runs a text query through the XMLTV importer's searchProgramsJson, bounded by a time window, a
 * result limit and a global offset in minutes, then resolves the promise with the JSON.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class SearchProgramsJsonTask(
  private val ctx: Context,
  private val playlistId: String,
  private val query: String,
  private val minEndTs: Long,
  private val maxStartTs: Long,
  private val limit: Int,
  private val globalOffsetMinutes: Int,
  private val promise: Promise
) : Runnable {
  override fun run() {
    promise.resolve(
      XmltvStreamImporter.searchProgramsJson(
        ctx, playlistId, query, minEndTs, maxStartTs, limit, globalOffsetMinutes
      )
    )
  }
}
