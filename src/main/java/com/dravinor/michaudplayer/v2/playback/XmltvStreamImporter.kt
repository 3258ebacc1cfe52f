package com.dravinor.michaudplayer.v2.playback

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Xml
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.FilterReader
import java.io.InputStream
import java.io.Reader
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * The EPG store: streams XMLTV feeds into one SQLite database and answers the guide's reads as
 * JSON strings. All times are epoch milliseconds. A source with the larger priority number wins.
 */
object XmltvStreamImporter {

    private const val DB_NAME = "tvplayer-v2-epg.db"
    private const val DAY_MS = 86_400_000L
    private const val MINUTE_MS = 60_000L
    private const val COMMIT_EVERY = 2_000
    private const val TAIL_CHARS = 200

    private val SCHEMA = listOf(
        "CREATE TABLE sources (source_id TEXT PRIMARY KEY, name TEXT NOT NULL, priority INTEGER NOT NULL, offset_minutes INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE channels (playlist_id TEXT NOT NULL, source_id TEXT NOT NULL, xml_channel_id TEXT NOT NULL, display_name TEXT NOT NULL, icon_url TEXT NOT NULL, PRIMARY KEY (playlist_id, source_id, xml_channel_id))",
        "CREATE TABLE channel_map (playlist_id TEXT NOT NULL, epg_channel_id TEXT NOT NULL, source_id TEXT NOT NULL, xml_channel_id TEXT NOT NULL, match_kind TEXT NOT NULL, PRIMARY KEY (playlist_id, epg_channel_id, source_id))",
        "CREATE TABLE programs (playlist_id TEXT NOT NULL, source_id TEXT NOT NULL, xml_channel_id TEXT NOT NULL, start_ts INTEGER NOT NULL, end_ts INTEGER NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL, PRIMARY KEY (playlist_id, source_id, xml_channel_id, start_ts))",
        "CREATE INDEX programs_end ON programs (end_ts)",
        "CREATE TABLE fetches (playlist_id TEXT NOT NULL, source_id TEXT NOT NULL, fetched_ts INTEGER NOT NULL, PRIMARY KEY (playlist_id, source_id))",
        "CREATE TABLE manual_overrides (channel_id TEXT PRIMARY KEY, xml_channel_id TEXT NOT NULL, display_name TEXT NOT NULL, channel_name TEXT NOT NULL, updated_at INTEGER NOT NULL)",
        "CREATE TABLE channel_offsets (channel_id TEXT PRIMARY KEY, offset_minutes INTEGER NOT NULL, channel_name TEXT NOT NULL)",
    )

    /** What one import did; the module forwards every field to JS. */
    class ImportResult(
        val ok: Boolean,
        val channels: Int = 0,
        val programsInserted: Int = 0,
        val programsUpdated: Int = 0,
        val programsRetained: Int = 0,
        val programsDroppedNoMapping: Int = 0,
        val bytesDownloaded: Long = 0L,
        val skipReason: String? = null,
        val tail: String = "",
        val timeParseReasons: Map<String, Int> = emptyMap(),
        val noMappingReasons: Map<String, Int> = emptyMap(),
        val progressiveRows: Int = 0,
    )

    private class EpgDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        init {
            // WAL lets the guide's reads see each committed batch while an import still writes.
            setWriteAheadLoggingEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach(db::execSQL)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /** Where a mapped channel's programmes live: one source's xml channel. */
    private class Mapped(val sourceId: String, val xmlChannelId: String, val kind: String, val offsetMinutes: Int)

    /** epgChannelId when matched (kind is the match kind), else null (kind is the reason). */
    private class Match(val epgChannelId: String?, val kind: String)

    /** A read target: one epgChannelId, or one channel pair with its offset and override. */
    private class Target(val epgChannelId: String, val channelId: String?, val offsetMinutes: Int, val overrideXmlId: String?)

    private var helper: EpgDbHelper? = null
    private var helperPath = ""

    /** One helper for the whole process; reopened only when the context's database path differs. */
    @Synchronized
    private fun database(context: Context): SQLiteDatabase {
        val path = context.getDatabasePath(DB_NAME).path
        if (helper == null || helperPath != path) {
            helper?.close()
            helper = EpgDbHelper(context.applicationContext ?: context)
            helperPath = path
        }
        return helper!!.writableDatabase
    }

    /** Counts the bytes read from the connection (before gzip is undone). */
    private class CountingInputStream(input: InputStream) : FilterInputStream(input) {
        var count = 0L

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) count += it }
    }

    /** Keeps the last [TAIL_CHARS] characters of document text the parser has read. */
    private class TailReader(input: Reader) : FilterReader(input) {
        private val last = StringBuilder()

        override fun read(cbuf: CharArray, off: Int, len: Int): Int =
            super.read(cbuf, off, len).also {
                if (it > 0) {
                    last.append(cbuf, off, it)
                    if (last.length > TAIL_CHARS) last.delete(0, last.length - TAIL_CHARS)
                }
            }

        fun tail() = last.toString()
    }

    /**
     * Streams one XMLTV feed into the store for [playlistId] and [sourceId]. This source's earlier
     * channel list and channel map for the playlist are replaced, its programmes that ended before
     * now − [retentionDays] are dropped, and the rest stay unless the feed replaces them. The cap
     * [maxPerChannel] counts the programmes this import keeps per xml channel. The fetch time is
     * recorded only when the whole feed was read. The body is read as UTF-8. A feed that breaks
     * off mid-document keeps the rows read so far and answers ok=false, skipReason "truncated",
     * with [ImportResult.tail] showing where it ended.
     */
    fun import(
        context: Context,
        url: String,
        playlistId: String,
        exactIdMapJson: String,
        uniqueNameMapJson: String,
        uniqueGlobalNameMapJson: String,
        channelRegionMapJson: String,
        minEndTs: Long,
        maxStartTs: Long,
        maxPerChannel: Int,
        sourceId: String,
        sourceName: String,
        sourcePriority: Int,
        retentionDays: Int,
        allowGlobalNameFallback: Boolean,
        shouldAbort: () -> Boolean,
    ): ImportResult {
        if (url.isBlank()) return ImportResult(ok = false, skipReason = "no_url")
        val exactIds = jsonMap(exactIdMapJson) { it.trim().lowercase(Locale.ROOT) }
        val names = jsonMap(uniqueNameMapJson, ::normalizeName)
        val globalNames = jsonMap(uniqueGlobalNameMapJson, ::normalizeName)
        val regions = jsonMap(channelRegionMapJson) { it }
        val db = database(context)
        val now = System.currentTimeMillis()
        val retentionCutoff = now - retentionDays * DAY_MS
        // xmlChannelId -> the channelId of a manual override naming it (the oldest one wins).
        val overrides = HashMap<String, String>()
        db.rawQuery("SELECT xml_channel_id, channel_id FROM manual_overrides ORDER BY updated_at", null).use { c ->
            while (c.moveToNext()) overrides.getOrPut(c.getString(0)) { c.getString(1) }
        }

        fun matchChannel(xmlId: String, displayNames: List<String>): Match {
            exactIds[xmlId.trim().lowercase(Locale.ROOT)]?.let { return Match(it, "exact") }
            var reason = "no_match"
            // A region rejects a name match only when the xml id ends in "." + another region.
            fun regionOk(epgChannelId: String): Boolean {
                val region = regions[epgChannelId]
                return region.isNullOrBlank() || !xmlId.contains('.') ||
                    xmlId.substringAfterLast('.').equals(region, ignoreCase = true)
            }
            val normalized = displayNames.map(::normalizeName).filter { it.isNotEmpty() }
            for (n in normalized) {
                val epg = names[n] ?: continue
                if (regionOk(epg)) return Match(epg, "name") else reason = "region_mismatch"
            }
            for (n in normalized) {
                val epg = globalNames[n] ?: continue
                if (!allowGlobalNameFallback) {
                    if (reason == "no_match") reason = "global_fallback_off"
                } else if (regionOk(epg)) {
                    return Match(epg, "global")
                } else {
                    reason = "region_mismatch"
                }
            }
            overrides[xmlId]?.let { return Match(it, "override") }
            return Match(null, reason)
        }

        var channels = 0
        var inserted = 0
        var updated = 0
        var dropped = 0
        var progressive = 0
        var pending = 0
        var aborted = false
        var truncated = false
        val timeReasons = LinkedHashMap<String, Int>()
        val noMapReasons = LinkedHashMap<String, Int>()
        val matches = HashMap<String, Match>()
        // Per xml channel: start -> whether that kept row replaced an earlier one.
        val kept = HashMap<String, TreeMap<Long, Boolean>>()

        val conn = XtreamCatalogImporter.openWithRedirects(url)
        val counter: CountingInputStream
        val reader: TailReader
        try {
            XtreamCatalogImporter.requireSuccess(conn)
            counter = CountingInputStream(conn.inputStream)
            val isGzip = conn.contentEncoding?.contains("gzip", ignoreCase = true) == true
            reader = TailReader(
                XtreamCatalogImporter.unwrapGzipAndBom(BufferedInputStream(counter, 64 * 1024), isGzip)
                    .reader(Charsets.UTF_8)
            )
            val parser = Xml.newPullParser()
            parser.setInput(reader)
            val insertChannel = db.compileStatement("INSERT OR REPLACE INTO channels VALUES (?, ?, ?, ?, ?)")
            val insertMap = db.compileStatement("INSERT OR IGNORE INTO channel_map VALUES (?, ?, ?, ?, ?)")
            val updateProgram = db.compileStatement(
                "UPDATE programs SET end_ts = ?, title = ?, description = ? " +
                    "WHERE playlist_id = ? AND source_id = ? AND xml_channel_id = ? AND start_ts = ?"
            )
            val insertProgram = db.compileStatement("INSERT INTO programs VALUES (?, ?, ?, ?, ?, ?, ?)")
            val deleteProgram = db.compileStatement(
                "DELETE FROM programs WHERE playlist_id = ? AND source_id = ? AND xml_channel_id = ? AND start_ts = ?"
            )

            fun remember(xmlId: String, displayNames: List<String>): Match =
                matches.getOrPut(xmlId) {
                    matchChannel(xmlId, displayNames).also { m ->
                        // Within one source, the first xml channel matched to an epgChannelId keeps it.
                        if (m.epgChannelId != null) {
                            insertMap.bindAllArgsAsStrings(arrayOf(playlistId, m.epgChannelId, sourceId, xmlId, m.kind))
                            insertMap.executeInsert()
                        }
                    }
                }

            /** Writes one programme row; true when it replaced a stored one. */
            fun writeProgram(xmlId: String, start: Long, end: Long, title: String, desc: String): Boolean {
                updateProgram.clearBindings()
                updateProgram.bindLong(1, end)
                updateProgram.bindString(2, title)
                updateProgram.bindString(3, desc)
                updateProgram.bindString(4, playlistId)
                updateProgram.bindString(5, sourceId)
                updateProgram.bindString(6, xmlId)
                updateProgram.bindLong(7, start)
                if (updateProgram.executeUpdateDelete() > 0) return true
                insertProgram.clearBindings()
                insertProgram.bindString(1, playlistId)
                insertProgram.bindString(2, sourceId)
                insertProgram.bindString(3, xmlId)
                insertProgram.bindLong(4, start)
                insertProgram.bindLong(5, end)
                insertProgram.bindString(6, title)
                insertProgram.bindString(7, desc)
                insertProgram.executeInsert()
                return false
            }

            db.beginTransaction()
            try {
                upsertSource(db, sourceId, sourceName, sourcePriority, null)
                val args = arrayOf(playlistId, sourceId)
                db.delete("programs", "playlist_id = ? AND source_id = ? AND end_ts < ?", arrayOf(playlistId, sourceId, retentionCutoff.toString()))
                db.delete("channels", "playlist_id = ? AND source_id = ?", args)
                db.delete("channel_map", "playlist_id = ? AND source_id = ?", args)
                var event = parser.eventType
                try {
                    while (event != XmlPullParser.END_DOCUMENT) {
                        val tag = if (event == XmlPullParser.START_TAG) parser.name else null
                        if ((tag == "channel" || tag == "programme") && shouldAbort()) {
                            aborted = true
                            break
                        }
                        if (tag == "channel") {
                            val xmlId = parser.getAttributeValue(null, "id").orEmpty()
                            val displayNames = ArrayList<String>()
                            var icon = ""
                            val depth = parser.depth
                            while (true) {
                                val e = parser.next()
                                if (e == XmlPullParser.END_DOCUMENT || (e == XmlPullParser.END_TAG && parser.depth == depth)) break
                                if (e != XmlPullParser.START_TAG) continue
                                when (parser.name) {
                                    "display-name" -> displayNames += parser.nextText().trim()
                                    "icon" -> if (icon.isEmpty()) icon = parser.getAttributeValue(null, "src").orEmpty()
                                }
                            }
                            channels++
                            insertChannel.bindAllArgsAsStrings(arrayOf(playlistId, sourceId, xmlId, displayNames.firstOrNull().orEmpty(), icon))
                            insertChannel.executeInsert()
                            remember(xmlId, displayNames)
                        } else if (tag == "programme") {
                            val xmlId = parser.getAttributeValue(null, "channel").orEmpty()
                            val match = remember(xmlId, emptyList())
                            val start = parseXmltvTime(parser.getAttributeValue(null, "start"))
                            val stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                            val badTime = when {
                                start == null -> "bad_start"
                                stop == null -> "bad_stop"
                                stop <= start -> "stop_before_start"
                                else -> null
                            }
                            // The title and desc children are read only for a programme that is kept;
                            // otherwise the outer loop passes over them.
                            if (match.epgChannelId == null) {
                                dropped++
                                noMapReasons[match.kind] = (noMapReasons[match.kind] ?: 0) + 1
                            } else if (badTime != null) {
                                timeReasons[badTime] = (timeReasons[badTime] ?: 0) + 1
                            } else if (stop!! > minEndTs && stop > retentionCutoff && (maxStartTs <= 0 || start!! < maxStartTs)) {
                                val rows = kept.getOrPut(xmlId) { TreeMap() }
                                val startTs = start!!
                                // When the channel is full, a programme earlier than the latest kept
                                // one takes its place; otherwise it is left out.
                                val admit = rows.containsKey(startTs) || rows.size < maxPerChannel ||
                                    (rows.isNotEmpty() && startTs < rows.lastKey())
                                if (admit) {
                                    if (!rows.containsKey(startTs) && rows.size >= maxPerChannel) {
                                        val evicted = rows.pollLastEntry()
                                        deleteProgram.bindAllArgsAsStrings(arrayOf(playlistId, sourceId, xmlId, evicted.key.toString()))
                                        deleteProgram.executeUpdateDelete()
                                        if (evicted.value) updated-- else inserted--
                                    }
                                    var title = ""
                                    var desc = ""
                                    var haveTitle = false
                                    var haveDesc = false
                                    val depth = parser.depth
                                    while (true) {
                                        val e = parser.next()
                                        if (e == XmlPullParser.END_DOCUMENT || (e == XmlPullParser.END_TAG && parser.depth == depth)) break
                                        if (e != XmlPullParser.START_TAG) continue
                                        if (parser.name == "title" && !haveTitle) {
                                            title = parser.nextText().trim()
                                            haveTitle = true
                                        } else if (parser.name == "desc" && !haveDesc) {
                                            desc = parser.nextText().trim()
                                            haveDesc = true
                                        }
                                    }
                                    val replaced = writeProgram(xmlId, startTs, stop, title, desc)
                                    // The same programme twice in one feed is written again but counted once.
                                    if (!rows.containsKey(startTs)) {
                                        rows[startTs] = replaced
                                        if (replaced) updated++ else inserted++
                                    }
                                    if (++pending >= COMMIT_EVERY) {
                                        db.setTransactionSuccessful()
                                        db.endTransaction()
                                        progressive += pending
                                        pending = 0
                                        db.beginTransaction()
                                    }
                                }
                            }
                        }
                        event = parser.next()
                    }
                } catch (e: XmlPullParserException) {
                    truncated = true
                } catch (e: EOFException) {
                    truncated = true
                }
                if (!aborted && !truncated) {
                    db.execSQL(
                        "INSERT OR REPLACE INTO fetches VALUES (?, ?, ?)",
                        arrayOf<Any>(playlistId, sourceId, now)
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            conn.disconnect()
        }
        val stored = DatabaseUtils.longForQuery(
            db, "SELECT COUNT(*) FROM programs WHERE playlist_id = ? AND source_id = ?", arrayOf(playlistId, sourceId)
        ).toInt()
        return ImportResult(
            ok = !aborted && !truncated,
            channels = channels,
            programsInserted = inserted,
            programsUpdated = updated,
            programsRetained = stored - inserted - updated,
            programsDroppedNoMapping = dropped,
            bytesDownloaded = counter.count,
            skipReason = if (aborted) "aborted" else if (truncated) "truncated" else null,
            tail = reader.tail(),
            timeParseReasons = timeReasons,
            noMappingReasons = noMapReasons,
            progressiveRows = progressive,
        )
    }

    /** A JSON object of strings; malformed JSON counts as empty. Keys pass through [key]. */
    private fun jsonMap(json: String, key: (String) -> String): Map<String, String> {
        val obj = try {
            JSONObject(json)
        } catch (_: JSONException) {
            return emptyMap()
        }
        val out = HashMap<String, String>()
        for (k in obj.keys()) {
            val v = obj.optString(k)
            if (v.isNotEmpty()) out[key(k)] = v
        }
        return out
    }

    /** Lower-case letters and digits only: "BBC One HD" -> "bbconehd". */
    private fun normalizeName(name: String): String =
        name.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** "YYYYMMDDhhmmss" with an optional " ±hhmm" (none = UTC); null when it does not parse. */
    private fun parseXmltvTime(raw: String?): Long? {
        val s = raw?.trim() ?: return null
        if (s.length < 14 || !s.substring(0, 14).all { it in '0'..'9' }) return null
        val zone = s.substring(14).trim()
        val offsetMs = when {
            zone.isEmpty() -> 0L
            zone.length == 5 && (zone[0] == '+' || zone[0] == '-') && zone.substring(1).all { it in '0'..'9' } -> {
                val minutes = zone.substring(1, 3).toLong() * 60 + zone.substring(3, 5).toLong()
                (if (zone[0] == '-') -minutes else minutes) * MINUTE_MS
            }
            else -> return null
        }
        fun part(from: Int, to: Int) = s.substring(from, to).toInt()
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            isLenient = false
            clear()
            set(part(0, 4), part(4, 6) - 1, part(6, 8), part(8, 10), part(10, 12), part(12, 14))
        }
        return try {
            cal.timeInMillis - offsetMs
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Updates the given fields of a source, or adds it (a missing name is stored as ""). */
    private fun upsertSource(db: SQLiteDatabase, sourceId: String, name: String?, priority: Int, offsetMinutes: Int?) {
        val values = ContentValues()
        if (name != null) values.put("name", name)
        values.put("priority", priority)
        if (offsetMinutes != null) values.put("offset_minutes", offsetMinutes)
        if (db.update("sources", values, "source_id = ?", arrayOf(sourceId)) == 0) {
            values.put("source_id", sourceId)
            if (name == null) values.put("name", "")
            db.insert("sources", null, values)
        }
    }

    /** The winning mapping per epgChannelId of the playlist, sorted by epgChannelId. */
    private fun mappedChannels(db: SQLiteDatabase, playlistId: String): LinkedHashMap<String, Mapped> {
        val out = LinkedHashMap<String, Mapped>()
        db.rawQuery(
            "SELECT m.epg_channel_id, m.source_id, m.xml_channel_id, m.match_kind, COALESCE(s.offset_minutes, 0) " +
                "FROM channel_map m LEFT JOIN sources s ON s.source_id = m.source_id WHERE m.playlist_id = ? " +
                "ORDER BY m.epg_channel_id, COALESCE(s.priority, 0) DESC, m.source_id",
            arrayOf(playlistId)
        ).use { c ->
            while (c.moveToNext()) {
                out.getOrPut(c.getString(0)) { Mapped(c.getString(1), c.getString(2), c.getString(3), c.getInt(4)) }
            }
        }
        return out
    }

    /**
     * Programme rows for [targets], sorted by epgChannelId then start, at most [limit]. An
     * override reads its xml channel from the highest-priority source that listed it for the
     * playlist. [titleQuery] (lower-case) keeps only titles containing it; SQLite's lower() folds
     * ASCII letters only.
     */
    private fun programRowsJson(
        db: SQLiteDatabase,
        playlistId: String,
        targets: List<Target>,
        minEndTs: Long,
        maxStartTs: Long,
        limit: Int,
        globalOffsetMinutes: Int,
        titleQuery: String?,
    ): String {
        val mapped = mappedChannels(db, playlistId)
        val rows = ArrayList<Pair<Long, JSONObject>>()
        var lastEpg: String? = null
        for (t in targets.sortedWith(compareBy({ it.epgChannelId }, { it.channelId.orEmpty() }))) {
            if (t.epgChannelId != lastEpg && rows.size >= limit) break
            lastEpg = t.epgChannelId
            val m = if (t.overrideXmlId == null) {
                mapped[t.epgChannelId] ?: continue
            } else {
                db.rawQuery(
                    "SELECT c.source_id, COALESCE(s.offset_minutes, 0) FROM channels c " +
                        "LEFT JOIN sources s ON s.source_id = c.source_id WHERE c.playlist_id = ? AND c.xml_channel_id = ? " +
                        "ORDER BY COALESCE(s.priority, 0) DESC, c.source_id LIMIT 1",
                    arrayOf(playlistId, t.overrideXmlId)
                ).use { c -> if (c.moveToFirst()) Mapped(c.getString(0), t.overrideXmlId, "override", c.getInt(1)) else null }
                    ?: continue
            }
            val shiftMs = (m.offsetMinutes + globalOffsetMinutes + t.offsetMinutes) * MINUTE_MS
            val maxStart = if (maxStartTs == Long.MAX_VALUE) maxStartTs else maxStartTs - shiftMs
            val args = arrayListOf(playlistId, m.sourceId, m.xmlChannelId, (minEndTs - shiftMs).toString(), maxStart.toString())
            if (titleQuery != null) args += titleQuery
            args += limit.toString()
            db.rawQuery(
                "SELECT start_ts, end_ts, title, description FROM programs " +
                    "WHERE playlist_id = ? AND source_id = ? AND xml_channel_id = ? AND end_ts > ? AND start_ts < ?" +
                    (if (titleQuery != null) " AND instr(lower(title), ?) > 0" else "") +
                    " ORDER BY start_ts LIMIT CAST(? AS INTEGER)",
                args.toTypedArray()
            ).use { c ->
                while (c.moveToNext()) {
                    val start = c.getLong(0) + shiftMs
                    val row = JSONObject().put("epgChannelId", t.epgChannelId)
                    if (t.channelId != null) row.put("channelId", t.channelId)
                    row.put("sourceId", m.sourceId)
                        .put("start", start)
                        .put("end", c.getLong(1) + shiftMs)
                        .put("title", c.getString(2))
                        .put("desc", c.getString(3))
                    rows += start to row
                }
            }
        }
        val out = JSONArray()
        rows.sortedWith(compareBy({ it.second.getString("epgChannelId") }, { it.first }))
            .take(limit).forEach { out.put(it.second) }
        return out.toString()
    }

    /** Every mapped channel of the playlist, shifted by its source's offset only. */
    fun queryProgramsJson(context: Context, playlistId: String, minEndTs: Long, maxStartTs: Long, limit: Int): String {
        val db = database(context)
        val targets = mappedChannels(db, playlistId).keys.map { Target(it, null, 0, null) }
        return programRowsJson(db, playlistId, targets, minEndTs, maxStartTs, limit, 0, null)
    }

    /**
     * Only [epgChannelIds]. Each pair in [channelPairsJson] whose epgChannelId is listed gives one
     * set of rows carrying its channelId, channel offset and manual override; pairs naming other
     * ids are ignored.
     */
    fun queryProgramsForChannelsJson(
        context: Context,
        playlistId: String,
        epgChannelIds: List<String>,
        minEndTs: Long,
        maxStartTs: Long,
        limit: Int,
        globalOffsetMinutes: Int,
        channelPairsJson: String,
    ): String {
        val db = database(context)
        val pairs = try {
            JSONArray(channelPairsJson)
        } catch (_: JSONException) {
            JSONArray()
        }
        val offsets = HashMap<String, Int>()
        db.rawQuery("SELECT channel_id, offset_minutes FROM channel_offsets", null).use { c ->
            while (c.moveToNext()) offsets[c.getString(0)] = c.getInt(1)
        }
        val overrides = HashMap<String, String>()
        db.rawQuery("SELECT channel_id, xml_channel_id FROM manual_overrides", null).use { c ->
            while (c.moveToNext()) overrides[c.getString(0)] = c.getString(1)
        }
        val paired = HashMap<String, MutableList<Target>>()
        for (i in 0 until pairs.length()) {
            val p = pairs.optJSONObject(i) ?: continue
            val epg = p.optString("epgChannelId")
            val channelId = p.optString("channelId")
            paired.getOrPut(epg) { ArrayList() } += Target(epg, channelId, offsets[channelId] ?: 0, overrides[channelId])
        }
        val targets = epgChannelIds.distinct().flatMap { paired[it] ?: listOf(Target(it, null, 0, null)) }
        return programRowsJson(db, playlistId, targets, minEndTs, maxStartTs, limit, globalOffsetMinutes, null)
    }

    /** Programmes of every mapped channel whose title contains [query]. */
    fun searchProgramsJson(
        context: Context,
        playlistId: String,
        query: String,
        minEndTs: Long,
        maxStartTs: Long,
        limit: Int,
        globalOffsetMinutes: Int,
    ): String {
        if (query.isBlank()) return "[]"
        val db = database(context)
        val targets = mappedChannels(db, playlistId).keys.map { Target(it, null, 0, null) }
        return programRowsJson(
            db, playlistId, targets, minEndTs, maxStartTs, limit, globalOffsetMinutes, query.lowercase(Locale.ROOT)
        )
    }

    /** The winning source's icon per listed epgChannelId; channels without an icon are left out. */
    fun queryChannelLogosJson(context: Context, playlistId: String, epgChannelIds: List<String>): String {
        val db = database(context)
        val mapped = mappedChannels(db, playlistId)
        val out = JSONObject()
        for (id in epgChannelIds) {
            val m = mapped[id] ?: continue
            val icon = DatabaseUtils.stringForQuery(
                db, "SELECT COALESCE(MAX(icon_url), '') FROM channels WHERE playlist_id = ? AND source_id = ? AND xml_channel_id = ?",
                arrayOf(playlistId, m.sourceId, m.xmlChannelId)
            )
            if (icon.isNotEmpty()) out.put(id, icon)
        }
        return out.toString()
    }

    /** Latest fetch time of any source for the playlist; 0 when never fetched. */
    fun getLastFetched(context: Context, playlistId: String): Long =
        DatabaseUtils.longForQuery(
            database(context), "SELECT COALESCE(MAX(fetched_ts), 0) FROM fetches WHERE playlist_id = ?", arrayOf(playlistId)
        )

    fun getEpgStatus(context: Context, playlistId: String): Map<String, Any> {
        val db = database(context)
        return db.rawQuery(
            "SELECT COUNT(*), COALESCE(MAX(end_ts), 0) FROM programs WHERE playlist_id = ?", arrayOf(playlistId)
        ).use { c ->
            c.moveToFirst()
            mapOf(
                "lastFetchedTs" to getLastFetched(context, playlistId).toDouble(),
                "maxEndTs" to c.getLong(1).toDouble(),
                "programCount" to c.getInt(0),
            )
        }
    }

    /** matchKinds counts the winning mapping of each matched epgChannelId; sources lists all sources. */
    fun getEpgDiagnosticsJson(context: Context, playlistId: String, totalChannels: Int): String {
        val db = database(context)
        val mapped = mappedChannels(db, playlistId)
        val kinds = JSONObject()
        for (m in mapped.values) kinds.put(m.kind, kinds.optInt(m.kind) + 1)
        val sources = JSONArray()
        db.rawQuery(
            "SELECT s.source_id, s.name, s.priority, " +
                "(SELECT COUNT(*) FROM channels c WHERE c.playlist_id = ?1 AND c.source_id = s.source_id), " +
                "(SELECT COUNT(*) FROM programs p WHERE p.playlist_id = ?1 AND p.source_id = s.source_id), " +
                "(SELECT COALESCE(MAX(f.fetched_ts), 0) FROM fetches f WHERE f.playlist_id = ?1 AND f.source_id = s.source_id) " +
                "FROM sources s ORDER BY s.priority DESC, s.source_id",
            arrayOf(playlistId)
        ).use { c ->
            while (c.moveToNext()) {
                sources.put(
                    JSONObject().put("sourceId", c.getString(0)).put("name", c.getString(1)).put("priority", c.getInt(2))
                        .put("channelCount", c.getInt(3)).put("programCount", c.getInt(4)).put("lastFetchedTs", c.getLong(5))
                )
            }
        }
        val status = getEpgStatus(context, playlistId)
        return JSONObject()
            .put("playlistId", playlistId)
            .put("totalChannels", totalChannels)
            .put("matchedChannels", mapped.size)
            .put("programCount", status["programCount"])
            .put("lastFetchedTs", (status["lastFetchedTs"] as Double).toLong())
            .put("maxEndTs", (status["maxEndTs"] as Double).toLong())
            .put("matchKinds", kinds)
            .put("sources", sources)
            .toString()
    }

    /** Mapped epgChannelIds whose winning (highest-priority) mapping has programmes. */
    fun getMatchedEpgChannelIdsJson(context: Context, playlistId: String): String {
        val db = database(context)
        val out = JSONArray()
        for ((epgChannelId, m) in mappedChannels(db, playlistId)) {
            val hasPrograms = DatabaseUtils.longForQuery(
                db, "SELECT EXISTS (SELECT 1 FROM programs WHERE playlist_id = ? AND source_id = ? AND xml_channel_id = ?)",
                arrayOf(playlistId, m.sourceId, m.xmlChannelId)
            ) > 0
            if (hasPrograms) out.put(epgChannelId)
        }
        return out.toString()
    }

    /** Feed channels of every playlist whose name or id contains [query], sorted by name. */
    fun searchXmltvChannelsJson(context: Context, query: String, sourceId: String, limit: Int): String {
        if (query.isBlank()) return "[]"
        val q = query.trim().lowercase(Locale.ROOT)
        val out = JSONArray()
        database(context).rawQuery(
            "SELECT source_id, xml_channel_id, MAX(display_name), MAX(icon_url) FROM channels " +
                "WHERE (?1 = '' OR source_id = ?1) AND (instr(lower(display_name), ?2) > 0 OR instr(lower(xml_channel_id), ?2) > 0) " +
                "GROUP BY source_id, xml_channel_id ORDER BY MAX(display_name), source_id, xml_channel_id LIMIT CAST(?3 AS INTEGER)",
            arrayOf(sourceId, q, limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                out.put(
                    JSONObject().put("sourceId", c.getString(0)).put("xmlChannelId", c.getString(1))
                        .put("displayName", c.getString(2)).put("iconUrl", c.getString(3))
                )
            }
        }
        return out.toString()
    }

    /** Drops the playlist's channels, channel map, programmes and fetch times. */
    fun clearPlaylistEpg(context: Context, playlistId: String): Boolean {
        val db = database(context)
        db.beginTransaction()
        try {
            for (table in listOf("programs", "channels", "channel_map", "fetches")) {
                db.delete(table, "playlist_id = ?", arrayOf(playlistId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    fun deleteSourceData(context: Context, sourceId: String): Boolean =
        try {
            val db = database(context)
            db.beginTransaction()
            try {
                for (table in listOf("sources", "programs", "channels", "channel_map", "fetches")) {
                    db.delete(table, "source_id = ?", arrayOf(sourceId))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            true
        } catch (_: Exception) {
            false
        }

    /** Deletes programmes that ended before now − [retentionDays] days; returns how many. */
    fun pruneByRetention(context: Context, retentionDays: Int): Int =
        database(context).delete(
            "programs", "end_ts < ?", arrayOf((System.currentTimeMillis() - retentionDays * DAY_MS).toString())
        )

    /** Upserts each entry; an entry without a sourceId is skipped, a missing name keeps the stored one. */
    fun updateSourcePrioritiesAndOffsets(context: Context, configJson: String): Boolean {
        val config = try {
            JSONArray(configJson)
        } catch (_: JSONException) {
            return false
        }
        val db = database(context)
        db.beginTransaction()
        try {
            for (i in 0 until config.length()) {
                val o = config.optJSONObject(i) ?: continue
                val sourceId = o.optString("sourceId")
                if (sourceId.isEmpty()) continue
                upsertSource(
                    db, sourceId, if (o.has("name")) o.optString("name") else null,
                    o.optInt("priority"), o.optInt("offsetMinutes")
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    /** The next import keeps the named xml channel's programmes even when nothing else maps it. */
    fun setManualOverride(
        context: Context,
        channelId: String,
        xmlChannelId: String,
        displayName: String,
        channelName: String,
    ): Boolean {
        if (channelId.isBlank() || xmlChannelId.isBlank()) return false
        val values = ContentValues()
        values.put("channel_id", channelId)
        values.put("xml_channel_id", xmlChannelId)
        values.put("display_name", displayName)
        values.put("channel_name", channelName)
        values.put("updated_at", System.currentTimeMillis())
        database(context).replace("manual_overrides", null, values)
        return true
    }

    fun removeManualOverride(context: Context, channelId: String): Boolean {
        if (channelId.isBlank()) return false
        database(context).delete("manual_overrides", "channel_id = ?", arrayOf(channelId))
        return true
    }

    fun listManualOverridesJson(context: Context): String {
        val out = JSONArray()
        database(context).rawQuery(
            "SELECT channel_id, xml_channel_id, display_name, channel_name, updated_at FROM manual_overrides ORDER BY channel_id",
            null
        ).use { c ->
            while (c.moveToNext()) {
                out.put(
                    JSONObject().put("channelId", c.getString(0)).put("xmlChannelId", c.getString(1))
                        .put("displayName", c.getString(2)).put("channelName", c.getString(3)).put("updatedAt", c.getLong(4))
                )
            }
        }
        return out.toString()
    }

    fun setChannelOffset(context: Context, channelId: String, offsetMinutes: Int, channelName: String): Boolean {
        if (channelId.isBlank()) return false
        val db = database(context)
        if (offsetMinutes == 0) {
            db.delete("channel_offsets", "channel_id = ?", arrayOf(channelId))
        } else {
            val values = ContentValues()
            values.put("channel_id", channelId)
            values.put("offset_minutes", offsetMinutes)
            values.put("channel_name", channelName)
            db.replace("channel_offsets", null, values)
        }
        return true
    }

    fun listChannelOffsetsJson(context: Context): String {
        val out = JSONArray()
        database(context).rawQuery(
            "SELECT channel_id, offset_minutes, channel_name FROM channel_offsets ORDER BY channel_id", null
        ).use { c ->
            while (c.moveToNext()) {
                out.put(
                    JSONObject().put("channelId", c.getString(0)).put("offsetMinutes", c.getInt(1))
                        .put("channelName", c.getString(2))
                )
            }
        }
        return out.toString()
    }
}
