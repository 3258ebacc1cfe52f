/*
 * Robolectric tests for staging a playlist catalog into a file in the cache folder and reading it
 * back in chunks, through the playback module's stagePlaylistCatalog, readVodStagingChunk and
 * clearVodStagingFile calls. A local Provider serves fixture files named after the provider API
 * actions, plus an M3U list. Each test stages with chosen option flags, then checks the returned
 * counts or error code and the rows read back. JUnit makes a new instance for each test, so every
 * test gets its own host and provider, and close shuts the provider afterwards.
 */
package com.dravinor.michaudplayer.v2.playback

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Provider
import testsupport.startHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CatalogStagingTest {
  private val host = startHost("playback.MichaudTvPlaybackModule")
  private val ctx = host.appContext.reactContext!!
  /**
   * The file the module stages into; the tests check that it is removed both on clear and on
   * error.
   */
  private val staging = File(ctx.cacheDir, "xtream_vod_staging.ndjson")
  private val p = Provider().apply {
    // Category ids come as strings or as numbers, and both forms are matched to their streams.
    file("get_live_categories.json", """[{"category_id":"1","category_name":"News"},{"category_id":2,"category_name":"Sport"}]""")
    // Stream 12 has no num, and stream x has an id that is not a number. Only the first two rows
    // are staged.
    file("get_live_streams.json", """[{"stream_id":"11","num":5,"name":"News One","category_id":"1","epg_channel_id":"n1"},
      {"stream_id":12,"name":"Sport One","category_id":"2"},{"stream_id":"x","name":"Bad","category_id":"1"}]""")
    file("get_vod_categories.json", """[{"category_id":"20","category_name":"Action"},{"category_id":"21","category_name":"Drama"}]""")
    // Served gzipped without a Content-Encoding header: recognised by its magic bytes.
    File(root, "get_vod_streams.json").writeBytes(ByteArrayOutputStream().also { b ->
      GZIPOutputStream(b).use { it.write("""[{"stream_id":"31","name":"Film A","category_id":"21","category_ids":[21,20]},
        {"stream_id":"32","name":"","category_id":"20"},{"stream_id":"33","name":"Film C","category_id":"22"}]""".toByteArray()) }
    }.toByteArray())
    // No series categories (404): names fall back.
    file("get_series.json", """[{"series_id":"41","name":"Show","category_id":"30","releaseDate":"2019-05-01"}]""")
    // One described entry, then a bare URL after a blank line; the bare one is staged with a
    // default title and category.
    file("list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"a1\" group-title=\"Kids\",Cartoons\nhttp://cdn/a.ts\n\nhttp://cdn/b.ts\n")
  }

  @After
  fun close() = p.close()

  /**
   * Merges the fixed credentials with the given options. url defaults to the provider root, and
   * opts may override any key.
   */
  private fun stage(vararg opts: Pair<String, Any?>, url: String = p.url) = host.call("MichaudTvPlayback", "stagePlaylistCatalog",
    mapOf("hostUrl" to url, "username" to "u", "password" to "p") + opts) as Map<*, *>
  /**
   * Reads rows from start up to end of the staging file as JSON objects.
   */
  private fun rows(start: Int, end: Int) = JSONArray(host.call("MichaudTvPlayback", "readVodStagingChunk", start, end) as String)
    .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
  private fun titles(start: Int, end: Int) = rows(start, end).map { it.getString("title") }
  /**
   * Every load flag is on, live included.
   */
  private val all = arrayOf("includeLive" to true, "loadAllLive" to true, "loadAllMovies" to true, "loadAllSeries" to true)

  @Test
  fun stagesXtreamCatalogReadsItBackAndClearsIt() {
    val result = stage(*all)
    // The total is 2 live + 3 movies + 1 series = 6; the stream with a non-numeric id is not
    // counted.
    assertEquals(listOf(true, 3, 1, 6), listOf(result["ok"], result["movieCount"], result["seriesCount"], result["totalCount"]))
    val r = rows(0, 100)
    // The empty movie name becomes "Movie 32". Film C's category 22 is unknown, so it is named
    // Movies. The series categories request returns 404, so the series is named TV Series.
    assertEquals(listOf("News One", "Sport One", "Film A", "Movie 32", "Film C", "Show"), r.map { it.getString("title") })
    assertEquals(listOf("News", "Sport", "Drama", "Action", "Movies", "TV Series"), r.map { it.getString("categoryName") })
    // Without num, Sport One is numbered by its place in the file, 2.
    assertEquals(listOf(5, 2), r.take(2).map { it.getInt("number") })
    assertEquals(listOf("live", "live", "movie", "movie", "movie", "series"), r.map { it.getString("mediaType") })
    // Series ids get the xt-series- prefix, and the year is taken from releaseDate.
    assertEquals("xt-series-41|2019", r[5].let { it.getString("id") + "|" + it.getString("year") })
    assertEquals(true, host.call("MichaudTvPlayback", "clearVodStagingFile"))
    assertFalse(staging.exists())
  }

  @Test
  fun stagesM3uPlaylist() {
    val result = stage("kind" to "m3u", url = p.url + "/list.m3u")
    assertEquals(listOf(true, 2), listOf(result["ok"], result["totalCount"]))
    // The described entry carries its tvg-id, group and an empty logoUrl; the bare one carries
    // only title, category, type and URL. Slashes are escaped as org.json writes them.
    assertEquals("""[{"title":"Cartoons","categoryName":"Kids","epgChannelId":"a1","logoUrl":"","mediaType":"m3u","streamUrl":"http:\/\/cdn\/a.ts"},""" +
      """{"title":"Stream","categoryName":"Uncategorized","mediaType":"m3u","streamUrl":"http:\/\/cdn\/b.ts"}]""",
      host.call("MichaudTvPlayback", "readVodStagingChunk", 0, 2))
  }

  @Test
  fun selectedCategoriesPickRowsAndNameThem() {
    val result = stage("includeLive" to true, "selectedLiveCatIds" to listOf("2"), "selectedMovieCatIds" to listOf(" 20", ""))
    // The padded " 20" matches category 20, and the blank id matches nothing. That gives 2 movies
    // (Film A and Movie 32) and no series, since loadAllSeries is off: 3 rows with Sport One.
    assertEquals(listOf(true, 2, 0, 3), listOf(result["ok"], result["movieCount"], result["seriesCount"], result["totalCount"]))
    val r = rows(0, 10)
    // Film A's own category (21) is not selected; its selected extra category names it.
    assertEquals(listOf("Sport One|Sport", "Film A|Action", "Movie 32|Action"), r.map { it.getString("title") + "|" + it.getString("categoryName") })
    // Sport One is now the first staged row, so its number is 1.
    assertEquals(1, r[0].getInt("number"))
    // Live rows need includeLive.
    assertEquals(0, stage("selectedLiveCatIds" to listOf("2"))["totalCount"])
  }

  @Test
  fun providerErrorsGiveTheirCodesAndDropTheStagingFile() {
    fun error(vararg opts: Pair<String, Any?>, url: String = p.url) = stage(*opts, url = url).let { listOf(it["ok"], it["error"]) }
    stage(*all)
    File(p.root, "get_live_streams.json").writeText("{}")
    // An object where an array is expected fails the live catalog, and the file left by the
    // earlier staging is removed.
    assertEquals(listOf(false, "invalid_live_catalog"), error(*all))
    assertFalse(staging.exists())
    // With no staging file, a chunk read gives an empty array.
    assertEquals("[]", rows(0, 10).toString())
    File(p.root, "get_live_categories.json").delete()
    assertEquals(listOf(false, "http_404"), error(*all))
    File(p.root, "get_vod_streams.json").writeText("7")
    assertEquals(listOf(false, "invalid_vod_catalog"), error("loadAllMovies" to true))
    File(p.root, "get_vod_streams.json").delete()
    assertEquals(listOf(false, "http_404"), error("loadAllMovies" to true))
    // A blank host fails with missing_host.
    assertEquals(listOf(false, "missing_host"), error("loadAllMovies" to true, url = " "))
    assertEquals(listOf(false, "http_404"), error("kind" to "m3u", url = p.url + "/none.m3u"))
    p.file("empty.m3u", "#EXTM3U\n#EXTINF:-1,Nothing\n")
    // An EXTINF with no URL line after it leaves nothing to stage.
    assertEquals(listOf(false, "empty_playlist"), error("kind" to "m3u", url = p.url + "/empty.m3u"))
  }

  @Test
  fun chunksReadSequentiallyRestartAtZeroAndEndPastTheLastRow() {
    stage(*all)
    assertEquals(listOf("News One", "Sport One"), titles(0, 2))
    assertEquals(listOf("Film A", "Movie 32"), titles(2, 4))
    // The last read ended at row 4, and a start of 5 returns nothing.
    assertEquals(emptyList<String>(), titles(5, 6))
    // Start 0 reads again from the first row.
    assertEquals(listOf("News One", "Sport One", "Film A"), titles(0, 3))
    // An end past the sixth row stops at the last row.
    assertEquals(listOf("Movie 32", "Film C", "Show"), titles(3, 10))
    assertEquals(emptyList<String>(), titles(6, 8))
  }

  @Test
  fun concurrentStagingAnswersAlreadyRunning() {
    // A loopback socket with a backlog of 1 that the test accepts but never answers.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val first = thread {
      XtreamCatalogImporter.stageCatalogToFile(ctx, "http://127.0.0.1:${server.localPort}/l.m3u", "", "", true, false,
        emptySet(), false, emptySet(), emptySet(), false, false)
    }
    // The first call holds its connection unanswered while the module is called.
    server.use { it.accept().use { assertEquals("already_running", stage("kind" to "m3u")["error"]) } }
    // join returns once the first call ends, after its connection has been closed.
    first.join()
  }
}
