package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import expo.modules.kotlin.Promise
import java.io.File

/**
 * Reports storage use by stat()-ing three files directly:
 *   • the catalog database  — SQLite catalog, with its -wal/-shm files
 *   • the EPG database      — SQLite EPG data, with its -wal/-shm files
 *   • staging .ndjson       — the staging file in the cache directory
 * The caller passes the catalog path; a blank path counts as 0 bytes.
 */
internal class StorageStatsTask(
  private val catalogDbPath: String,
  private val ctx: Context,
  private val promise: Promise
) : Runnable {
  /**
   * Sums the file and its -wal and -shm siblings, and a missing one counts as 0. For example, 4096
   * + 0 + 32768 = 36864.
   */
  private fun fileGroupBytes(f: File): Long {
    var total = if (f.exists()) f.length() else 0L
    val wal = File(f.path + "-wal"); if (wal.exists()) total += wal.length()
    val shm = File(f.path + "-shm"); if (shm.exists()) total += shm.length()
    return total
  }
  override fun run() {
    val dbBytes  = if (catalogDbPath.isBlank()) 0L else fileGroupBytes(File(catalogDbPath))
    val epgBytes = fileGroupBytes(ctx.getDatabasePath("tvplayer-v2-epg.db"))
    // Only the single staging file is measured, with no -wal or -shm siblings.
    val stageBytes = File(ctx.cacheDir, "xtream_vod_staging.ndjson").let { if (it.exists()) it.length() else 0L }
    // Sizes are sent as Double so they reach JavaScript as numbers.
    promise.resolve(mapOf(
      "catalogDbBytes" to dbBytes.toDouble(),
      "epgDbBytes"     to epgBytes.toDouble(),
      "stagingBytes"   to stageBytes.toDouble()
    ))
  }
}
