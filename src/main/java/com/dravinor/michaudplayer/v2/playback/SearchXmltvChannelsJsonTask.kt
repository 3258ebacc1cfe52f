/*
 * Searches XMLTV channels by text, limited to one source id and capped at limit results, and
 * resolves the promise with the importer's JSON.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class SearchXmltvChannelsJsonTask(
  private val promise: Promise,
  private val ctx: Context,
  private val query: String,
  private val sourceId: String,
  private val limit: Int
) : Runnable {
  override fun run() {
    promise.resolve(
      XmltvStreamImporter.searchXmltvChannelsJson(ctx, query, sourceId, limit)
    )
  }
}
