/*
 * Passes a retention window in days to the XMLTV importer's pruneByRetention and resolves the
 * promise with what it returns.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class PruneByRetentionTask(
  private val promise: Promise,
  private val ctx: Context,
  private val retentionDays: Int
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.pruneByRetention(ctx, retentionDays))
  }
}
