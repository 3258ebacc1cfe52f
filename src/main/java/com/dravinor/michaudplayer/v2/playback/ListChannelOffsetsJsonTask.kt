/*
 * Resolves the promise with the channel offsets JSON from the XMLTV importer; it needs nothing
 * beyond the context.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise

internal class ListChannelOffsetsJsonTask(
  private val promise: Promise,
  private val ctx: Context
) : Runnable {
  override fun run() {
    promise.resolve(XmltvStreamImporter.listChannelOffsetsJson(ctx))
  }
}
