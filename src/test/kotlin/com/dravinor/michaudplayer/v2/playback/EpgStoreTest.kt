/*
 * Robolectric tests for the XMLTV guide import into SQLite and for the reads, overrides, offsets
 * and source settings built on it, all called through the playback module. A local Provider serves
 * feeds that feed and prog build from programmes timed relative to base. import runs
 * importXmltvToSqlite for playlist p1 with fixed id, name, global-name and region maps, and later
 * calls read stored rows back as JSON strings or maps. The host starts lazily on the first call in
 * each test, and the provider is closed after each. The last test calls the importer directly with
 * an abort callback, then destroys the host during a slow download.
 */
package com.dravinor.michaudplayer.v2.playback

import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.Promise
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Provider
import testsupport.startHost

/** The XMLTV / EPG jobs (JOBS.md 21–26) as JS calls them, against feeds served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class EpgStoreTest {
  private val hour = 3_600_000L
  /**
   * Lazy, so each test's host starts on its first module call.
   */
  private val host by lazy { startHost("playback.MichaudTvPlaybackModule") }
  private val provider = Provider()
  // The next whole hour, so every standard programme lies ahead of now.
  private val base = System.currentTimeMillis() / hour * hour + hour

  @After fun close() = provider.close()

  private fun call(fn: String, vararg args: Any?) = host.call("MichaudTvPlayback", fn, *args)

  /**
   * Parses the JSON array string that fn returns into its objects.
   */
  private fun rows(fn: String, request: Map<String, Any?>) =
    JSONArray(call(fn, request) as String).let { a -> List(a.length()) { a.getJSONObject(it) } }

  /**
   * Each programme of playlist p1 as "epgChannelId:title", with extra keys added to the request.
   */
  private fun grid(vararg extra: Pair<String, Any?>) =
    rows("queryEpgProgramsJson", mapOf("playlistId" to "p1") + extra).map { "${it["epgChannelId"]}:${it["title"]}" }

  /**
   * Formats ms as an XMLTV time: the wall-clock time of that instant in zone, followed by the zone
   * itself, so every zone names the same instant.
   */
  private fun xt(ms: Long, zone: String = "+0000") =
    SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT$zone") }
      .format(Date(ms)) + " $zone"

  /**
   * A one-hour programme starting h hours after base. A null start or stop leaves that attribute
   * out.
   */
  private fun prog(ch: String, h: Int, title: String, start: String? = xt(base + h * hour), stop: String? = xt(base + (h + 1) * hour)) =
    "<programme " + (start?.let { "start=\"$it\" " } ?: "") + (stop?.let { "stop=\"$it\" " } ?: "") +
      "channel=\"$ch\"><title lang=\"en\">$title</title><desc>About $title</desc></programme>\n"

  private fun feed(vararg progs: String) = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE tv SYSTEM "xmltv.dtd">
<tv>
<channel id="bbc1.uk"><display-name>BBC One</display-name><icon src="http://logos/bbc.png"/></channel>
<channel id="itv.uk"><display-name lang="en">ITV HD</display-name></channel>
<channel id="cnn.us"><display-name>CNN</display-name></channel>
<channel id="sky.uk"><display-name>Sky News</display-name></channel>
<channel id="other"><display-name>Other TV</display-name></channel>
${progs.joinToString("")}</tv>"""

  // bbc1.uk matches by exact id, itv.uk by name, cnn.us is a name match its region rejects,
  // sky.uk only has a global name match, and nothing maps "other".
  private val standard = arrayOf(
    prog("bbc1.uk", 0, "News at One"), prog("bbc1.uk", 1, "Film"), prog("itv.uk", 0, "Quiz"),
    prog("itv.uk", 1, "Late News"), prog("cnn.us", 0, "CNN News"), prog("sky.uk", 0, "Sky Sports"),
    prog("other", 0, "Other Show"),
  )

  /** Serves [content] (when given) as [name] and imports it into playlist p1 through the module. */
  private fun import(name: String, content: String?, vararg extra: Pair<String, Any?>): Map<*, *> {
    // The exact-id key is padded and upper-case, yet it still maps bbc1.uk. Name keys match
    // display names lower-cased with spaces dropped, so the two-word name on itv.uk matches itvhd.
    // The region map's UK matches that channel's .uk suffix, while cnn's uk rejects cnn.us.
    content?.let { provider.file(name, it) }
    return call(
      "importXmltvToSqlite",
      mapOf(
        "url" to "${provider.url}/$name", "playlistId" to "p1",
        "exactIdMapJson" to """{" BBC1.UK ":"bbc"}""",
        "uniqueNameMapJson" to """{"itvhd":"itv","cnn":"cnn"}""",
        "uniqueGlobalNameMapJson" to """{"skynews":"sky"}""",
        "channelRegionMapJson" to """{"cnn":"uk","itv":"UK"}""",
      ) + extra
    ) as Map<*, *>
  }

  @Test
  fun importsGzipFeedAndReportsStatus() {
    // The gzip bytes are served as they are; bytesDownloaded counts these compressed bytes.
    val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(feed(*standard).toByteArray()) } }
      .toByteArray()
    File(provider.root, "guide.xml.gz").writeBytes(gz)
    val before = System.currentTimeMillis()
    val r = import("guide.xml.gz", null)
    assertEquals(true, r["ok"])
    // Five channel elements are read. 4 programmes are kept from the exact and name matches, and 3
    // are dropped: the region-rejected, global-only and unmapped channels.
    assertEquals(5.0, r["channels"])
    assertEquals(4.0, r["programsInserted"])
    assertEquals(3.0, r["programsDroppedNoMapping"])
    assertEquals(gz.size.toDouble(), r["bytesDownloaded"])
    // tail holds the last text read, which here is the end of the document.
    assertTrue((r["tail"] as String).endsWith("Other Show</desc></programme>\n</tv>"))
    assertNull(r["skipReason"])
    assertTrue(call("getEpgLastFetched", "p1") as Double >= before)
    val status = call("getEpgStatus", "p1") as Map<*, *>
    assertEquals(4, status["programCount"])
    // maxEndTs is the latest stop: a second-hour programme, ending at base + 2 h.
    assertEquals((base + 2 * hour).toDouble(), status["maxEndTs"])

    // A blank URL is skipped with a reason instead of an error.
    assertEquals("no_url", (call("importXmltvToSqlite", mapOf("url" to " ", "playlistId" to "p1")) as Map<*, *>)["skipReason"])
    val missing = import("missing.xml", null)
    assertEquals(false, missing["ok"])
    assertEquals("http_404", missing["error"])
  }

  @Test
  fun guideReadsApplyWindowOffsetsAndPairs() {
    import("guide.xml", feed(*standard))
    assertEquals(listOf("bbc:News at One", "bbc:Film", "itv:Quiz", "itv:Late News"), grid())
    val first = rows("queryEpgProgramsJson", mapOf("playlistId" to "p1"))[0]
    assertEquals(
      JSONObject().put("epgChannelId", "bbc").put("sourceId", "provider").put("start", base).put("end", base + hour)
        .put("title", "News at One").put("desc", "About News at One").toString(),
      first.toString()
    )
    // The first-hour programmes end exactly at base + 1 h and are left out, so only ends after
    // minEndTs are kept.
    assertEquals(listOf("bbc:Film", "itv:Late News"), grid("minEndTs" to base + hour))
    // A start equal to maxStartTs is also left out. Of the two first-hour programmes, limit keeps
    // one.
    assertEquals(listOf("bbc:News at One"), grid("maxStartTs" to base + hour, "limit" to 1))

    // Source +60, global +30, and +15 for the paired channel; the window applies to shifted times.
    assertEquals(true, call("updateEpgSourceConfig", """[{"sourceId":"provider","priority":0,"offsetMinutes":60}]"""))
    // Offset 15 for channel c-itv; it applies only where a pair links that channel to an epg id.
    assertEquals(true, call("setEpgChannelOffset", mapOf("channelId" to "c-itv", "offsetMinutes" to 15, "channelName" to "ITV")))
    val shifted = rows(
      "queryEpgProgramsForChannelsJson",
      mapOf(
        "playlistId" to "p1", "epgChannelIds" to listOf("itv", "bbc"), "minEndTs" to base + 3 * hour,
        "globalOffsetMinutes" to 30, "channelPairsJson" to """[{"channelId":"c-itv","epgChannelId":"itv"}]""",
      )
    )
    // Film starts at base + 1 h, plus 60 + 30 min, which is base + 2.5 h. The paired programme
    // adds 15 more: base + 1 h + 105 min = base + 2.75 h. The first-hour programmes now end at
    // base + 2.5 h and base + 2.75 h, both before minEndTs, so they are dropped. Only the paired
    // row carries a channelId.
    assertEquals(listOf("bbc:Film:null:${base + 5 * hour / 2}", "itv:Late News:c-itv:${base + 11 * hour / 4}"),
      shifted.map { "${it["epgChannelId"]}:${it["title"]}:${it.opt("channelId")}:${it["start"]}" })

    val found = rows("searchEpgProgramsJson", mapOf("playlistId" to "p1", "query" to "NEWS"))
    // Search ignores case and shifts times by the source's 60 minutes, with no global or channel
    // offset: base + 1 h and base + 2 h.
    assertEquals(listOf("bbc:News at One:${base + hour}", "itv:Late News:${base + 2 * hour}"),
      found.map { "${it["epgChannelId"]}:${it["title"]}:${it["start"]}" })
    assertEquals("[]", call("searchEpgProgramsJson", mapOf("playlistId" to "p1", "query" to " ")))
    // Only the exact-id channel has an icon. The channel without one and the unknown zzz are left
    // out.
    assertEquals("""{"bbc":"http:\/\/logos\/bbc.png"}""",
      call("queryEpgChannelLogosJson", mapOf("playlistId" to "p1", "epgChannelIds" to listOf("bbc", "itv", "zzz"))))
  }

  @Test
  fun manualOverridesMapTheirChannelAndChannelsAreSearchable() {
    // A blank XMLTV id is refused.
    assertEquals(false, call("setEpgManualOverride", mapOf("channelId" to "c9", "xmlChannelId" to " ")))
    val set = mapOf("channelId" to "c9", "xmlChannelId" to "other", "displayName" to "Other TV", "channelName" to "Mine")
    assertEquals(true, call("setEpgManualOverride", set))
    val listed = JSONArray(call("listEpgManualOverridesJson") as String).getJSONObject(0)
    // Each field that was set comes back unchanged.
    assertEquals(set, set.keys.associateWith { listed[it] })
    assertTrue(listed.getLong("updatedAt") > 0)

    // The override keeps "other"'s programmes, and a pair for c9 reads them instead of the map.
    assertEquals(2.0, import("guide.xml", feed(*standard))["programsDroppedNoMapping"])
    // With "other" now mapped, the import drops only the region-rejected and global-only channels:
    // 2. The pair below names another epg id, but c9's override wins, so c9 reads Other Show.
    val paired = rows(
      "queryEpgProgramsForChannelsJson",
      mapOf("playlistId" to "p1", "epgChannelIds" to listOf("bbc"), "channelPairsJson" to """[{"channelId":"c9","epgChannelId":"bbc"}]""")
    )
    assertEquals(listOf("Other Show:c9"), paired.map { "${it["title"]}:${it["channelId"]}" })

    // The search matches display names without regard to case, and gives an empty iconUrl when the
    // channel has no icon.
    assertEquals("""[{"sourceId":"provider","xmlChannelId":"other","displayName":"Other TV","iconUrl":""}]""",
      call("searchXmltvChannelsJson", mapOf("query" to "OTHER")))
    // A query also matches the XMLTV id, and sourceId limits the search to that source.
    assertEquals(1, JSONArray(call("searchXmltvChannelsJson", mapOf("query" to "bbc1", "sourceId" to "provider")) as String).length())
    assertEquals("[]", call("searchXmltvChannelsJson", mapOf("query" to "bbc1", "sourceId" to "user")))
    // An empty query returns no channels.
    assertEquals("[]", call("searchXmltvChannelsJson", mapOf("query" to "")))

    assertEquals(false, call("removeEpgManualOverride", ""))
    assertEquals(true, call("removeEpgManualOverride", "c9"))
    assertEquals("[]", call("listEpgManualOverridesJson"))
  }

  @Test
  fun channelOffsetsAreListedAndZeroRemovesThem() {
    // An empty channel id is refused.
    assertEquals(false, call("setEpgChannelOffset", mapOf("channelId" to "", "offsetMinutes" to 5)))
    assertEquals(true, call("setEpgChannelOffset", mapOf("channelId" to "c1", "offsetMinutes" to -15, "channelName" to "One")))
    assertEquals("""[{"channelId":"c1","offsetMinutes":-15,"channelName":"One"}]""", call("listEpgChannelOffsetsJson"))
    // Setting offset 0 deletes the entry.
    assertEquals(true, call("setEpgChannelOffset", mapOf("channelId" to "c1", "offsetMinutes" to 0)))
    assertEquals("[]", call("listEpgChannelOffsetsJson"))
  }

  @Test
  fun sourcePriorityDeleteSourcePruneAndClear() {
    // A programme that ended 36 h ago is within the 2-day retention of the import.
    val old = prog("bbc1.uk", 0, "Old", xt(base - 40 * hour), xt(base - 36 * hour))
    provider.file("guide.xml", feed(old, *standard))
    import("guide.xml", null)
    import("guide.xml", null, "sourceId" to "user", "sourceName" to "User EPG", "sourcePriority" to 5)
    // The same feed was imported a second time as source "user" with priority 5, so the first row
    // is read from it.
    fun bbcSource() = rows("queryEpgProgramsJson", mapOf("playlistId" to "p1"))[0]["sourceId"]
    assertEquals("user", bbcSource())
    // Raising the provider's priority to 9 puts it back ahead of "user".
    assertEquals(true, call("updateEpgSourceConfig", """[{"sourceId":"provider","priority":9,"offsetMinutes":0}]"""))
    assertEquals("provider", bbcSource())
    // Config that is not valid JSON returns false.
    assertEquals(false, call("updateEpgSourceConfig", "[{"))

    // Keeping one day removes the Old programme, which ended 36 h before base, from each of the
    // two sources: 2 rows.
    assertEquals(2, call("pruneEpgDatabase", 1))
    assertEquals(true, call("deleteEpgSourceData", "user"))
    val sources = JSONObject(call("getEpgDiagnosticsJson", mapOf("playlistId" to "p1")) as String).getJSONArray("sources")
    assertEquals(1, sources.length())
    // The remaining source reports its default name and the priority 9 set above.
    assertEquals("provider:Provider EPG:9", sources.getJSONObject(0).let { "${it["sourceId"]}:${it["name"]}:${it["priority"]}" })

    assertEquals(true, call("clearEpgDatabase", "p1"))
    assertEquals(0, (call("getEpgStatus", "p1") as Map<*, *>)["programCount"])
    // Clearing the database also resets the fetch time to 0.
    assertEquals(0.0, call("getEpgLastFetched", "p1"))
    assertEquals("[]", call("queryEpgProgramsJson", mapOf("playlistId" to "p1")))
  }

  @Test
  fun diagnosticsAndMatchedIdsFollowEachMatchKind() {
    val r = import("guide.xml", feed(*standard))
    // There is one reason for each dropped channel. With fallback off, the global-only channel
    // counts as global_fallback_off.
    assertEquals(mapOf("region_mismatch" to 1, "global_fallback_off" to 1, "no_match" to 1), r["noMappingReasons"])
    val diag = JSONObject(call("getEpgDiagnosticsJson", mapOf("playlistId" to "p1", "totalChannels" to 7)) as String)
    // totalChannels echoes the request; 2 channels are matched with 4 programmes.
    assertEquals("p1:7:2:4", "${diag["playlistId"]}:${diag["totalChannels"]}:${diag["matchedChannels"]}:${diag["programCount"]}")
    assertEquals(base + 2 * hour, diag.getLong("maxEndTs"))
    assertEquals("""{"exact":1,"name":1}""", diag.getJSONObject("matchKinds").toString())
    val source = diag.getJSONArray("sources").getJSONObject(0)
    // channelCount counts all five channel elements, mapped or not. The source's lastFetchedTs
    // equals the playlist's.
    assertEquals("provider:5:4:${diag["lastFetchedTs"]}", "${source["sourceId"]}:${source["channelCount"]}:${source["programCount"]}:${source["lastFetchedTs"]}")
    assertEquals("""["bbc","itv"]""", call("getMatchedEpgChannelIdsJson", "p1"))

    val global = import("guide.xml", null, "allowGlobalNameFallback" to true)
    // With fallback allowed, the global-only channel maps, and two reasons remain.
    assertEquals(mapOf("region_mismatch" to 1, "no_match" to 1), global["noMappingReasons"])
    assertEquals("""["bbc","itv","sky"]""", call("getMatchedEpgChannelIdsJson", "p1"))
    val kinds = JSONObject(call("getEpgDiagnosticsJson", mapOf("playlistId" to "p1")) as String).getJSONObject("matchKinds")
    assertEquals(1, kinds.getInt("global"))

    // A higher-priority source that maps bbc but has no programmes for it wins bbc's reads.
    import("user.xml", feed(prog("itv.uk", 0, "Quiz")), "sourceId" to "user", "sourcePriority" to 5)
    // The user feed still lists every channel, so it maps bbc1.uk with no programmes for it, and
    // that channel's id leaves the matched list.
    assertEquals("""["itv","sky"]""", call("getMatchedEpgChannelIdsJson", "p1"))
  }

  @Test
  fun windowCapAndReimportCounts() {
    // Hourly programmes 0..5 out of order; the window keeps 1..4 and the cap the earliest three.
    val progs = listOf(4, 2, 5, 1, 3, 0).map { prog("bbc1.uk", it, "P$it") }.toTypedArray()
    // minEndTs keeps programmes from hour 1 on, and maxStartTs keeps those starting before hour 5.
    val window = arrayOf("minEndTs" to base + hour, "maxStartTs" to base + 5 * hour, "maxPerChannel" to 3)
    val first = import("guide.xml", feed(*progs), *window)
    // Hours 1 to 4 pass the window, and the cap of 3 stores the first three by start.
    assertEquals(listOf(3.0, 0.0, 0.0), listOf("programsInserted", "programsUpdated", "programsRetained").map { first[it] })
    assertEquals(listOf("bbc:P1", "bbc:P2", "bbc:P3"), grid())

    val again = import("guide.xml", feed(prog("bbc1.uk", 3, "P3 new")), *window)
    // The new P3 updates its row, and the two programmes missing from this feed are kept as
    // retained.
    assertEquals(listOf(0.0, 1.0, 2.0), listOf("programsInserted", "programsUpdated", "programsRetained").map { again[it] })
    assertEquals(listOf("bbc:P1", "bbc:P2", "bbc:P3 new"), grid())
  }

  @Test
  fun badTimesAreCountedAndZonesApplied() {
    val r = import(
      "guide.xml",
      feed(
        prog("bbc1.uk", 0, "Zoned", xt(base, "+0130"), xt(base + hour, "-0200")),
        prog("bbc1.uk", 2, "Bad start", start = "2024-01-01 10:00"),
        prog("bbc1.uk", 3, "No stop", stop = null),
        prog("bbc1.uk", 4, "Backwards", xt(base + 5 * hour), xt(base + 4 * hour)),
      )
    )
    // One reason each for the unparseable start, the missing stop and the stop before start; only
    // Zoned is stored.
    assertEquals(mapOf("bad_start" to 1, "bad_stop" to 1, "stop_before_start" to 1), r["timeParseReasons"])
    val row = rows("queryEpgProgramsJson", mapOf("playlistId" to "p1")).single()
    // The +0130 start and the -0200 stop name the same instants as base and base + 1 h.
    assertEquals("Zoned:$base:${base + hour}", "${row["title"]}:${row["start"]}:${row["end"]}")
  }

  @Test
  fun malformedMapsCountAsEmpty() {
    val r = import(
      "guide.xml", feed(*standard), "exactIdMapJson" to "{oops", "uniqueNameMapJson" to "",
      "uniqueGlobalNameMapJson" to "[]", "channelRegionMapJson" to "nope", "allowGlobalNameFallback" to true,
    )
    // All seven programmes drop as no_match. The malformed maps read as empty, so even with global
    // fallback on, nothing maps.
    assertEquals(7.0, r["programsDroppedNoMapping"])
    assertEquals(mapOf("no_match" to 7), r["noMappingReasons"])

    // A feed cut off mid-document keeps what was read and shows where it broke.
    val cut = import("cut.xml", feed(*standard).let { it.substring(0, it.lastIndexOf("<programme") + 20) })
    assertEquals(listOf(false, "truncated"), listOf(cut["ok"], cut["skipReason"]))
    // The cut keeps 20 characters of the last programme tag, so tail ends partway into its start
    // attribute. The programmes read before the cut stay stored.
    assertTrue((cut["tail"] as String).endsWith("About Sky Sports</desc></programme>\n<programme start=\"20"))
    assertEquals(listOf("bbc:News at One", "bbc:Film", "itv:Quiz", "itv:Late News"), grid())
  }

  @Test
  fun abortKeepsCommittedBatches() {
    // 2,500 programmes: the first 2,000 are committed progressively, then the import is aborted.
    provider.file("big.xml", feed(*Array(2500) { prog("bbc1.uk", 0, "P$it", xt(base + it * 60_000L), xt(base + (it + 1) * 60_000L)) }))
    // checks counts calls to the abort callback, which returns true from its 2,206th call onwards.
    var checks = 0
    val ctx = host.activity.applicationContext
    // Each of the 2,500 programmes is one minute long, all on channel bbc1.uk.
    val r = XmltvStreamImporter.import(
      ctx, "${provider.url}/big.xml", "p1", """{"bbc1.uk":"bbc"}""", "{}", "{}", "{}", 0L, 0L, 5000,
      "provider", "Provider EPG", 0, 2, false
    ) { ++checks > 2_205 }
    assertEquals(false, r.ok)
    assertEquals("aborted", r.skipReason)
    assertEquals(2000, r.progressiveRows)
    assertEquals(2200, r.programsInserted)
    // The 2,200 rows counted as inserted are stored, even though the import was aborted.
    assertEquals(2200, (call("getEpgStatus", "p1") as Map<*, *>)["programCount"])
    // An aborted import stamps no fetch time.
    assertEquals(0.0, call("getEpgLastFetched", "p1"))

    // Destroying the module (a bridge reload) interrupts an import still reading its feed.
    val sent = CountDownLatch(1)
    // Sends <tv>, then 500 channel elements 20 ms apart, about 10 s in all. runCatching absorbs
    // the write failure once the client has gone.
    val trickle = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { ex ->
        ex.sendResponseHeaders(200, 0)
        runCatching {
          ex.responseBody.use { out ->
            out.write("<tv>".toByteArray())
            repeat(500) { out.write("<channel id=\"c$it\"/>\n".toByteArray()); out.flush(); sent.countDown(); Thread.sleep(20) }
            out.write("</tv>".toByteArray())
          }
        }
      }
      start()
    }
    val result = CompletableFuture<Any?>()
    // Invoked with a Promise so the import runs without blocking the test; the result future
    // completes on resolve.
    host.modules.getValue("MichaudTvPlayback").definition.functions.getValue("importXmltvToSqlite").invoke(
      listOf(mapOf("url" to "http://127.0.0.1:${trickle.address.port}/", "playlistId" to "p1")),
      object : Promise {
        override fun resolve(value: Any?) { result.complete(value) }
        override fun reject(code: String, message: String?, cause: Throwable?) { result.completeExceptionally(cause) }
      })
    // Waits until the first channel element is sent, so the import is already reading the feed.
    assertTrue(sent.await(10, TimeUnit.SECONDS))
    host.destroy()
    // The import resolves within 5 s with skipReason aborted, rather than after the whole feed.
    assertEquals("aborted", (result.get(5, TimeUnit.SECONDS) as Map<*, *>)["skipReason"])
    trickle.stop(0)
  }
}
