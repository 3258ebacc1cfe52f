/*
 * Asks the XMLTV importer for programmes on the given channels inside a time window and resolves
 * the promise with the JSON it returns.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class QueryProgramsJsonTask(
  private val ctx: Context,
  private val playlistId: String,
  private val epgChannelIds: List<String>,
  private val minEndTs: Long,
  private val maxStartTs: Long,
  private val limit: Int,
  private val globalOffsetMinutes: Int,
  private val channelPairsJson: String,
  private val promise: Promise
) : Runnable {
  override fun run() {
    // Arguments go through in constructor order, minus the promise; minEndTs and maxStartTs are
    // adjacent Longs, so swapping them would still compile.
    val json = XmltvStreamImporter.queryProgramsForChannelsJson(
      ctx, playlistId, epgChannelIds, minEndTs, maxStartTs, limit, globalOffsetMinutes, channelPairsJson
    )
    promise.resolve(json)
  }
}
