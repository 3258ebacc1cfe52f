/*
 * Downloads a provider catalog and writes it as one JSON object per line into a staging file in
 * the cache directory, then hands the file back in small JSON-array chunks. stageCatalogToFile
 * handles two sources: it parses an M3U playlist line by line, or for the player_api.php endpoint
 * it fetches category maps and streams the live, movie and series arrays with JsonReader. Each row
 * is written as soon as it is parsed. Every request goes through openWithRedirects and every
 * response body through unwrapGzipAndBom. A reader cursor kept in the object's fields lets
 * readStagingChunk resume where the last chunk stopped, so calls must start at offset 0 and
 * advance by exactly the number of rows returned.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Streams Xtream / M3U catalogs as newline-delimited JSON rows into a staging file in
 * [Context.cacheDir], so the full catalog is never held in memory.
 */
object XtreamCatalogImporter {

    private const val TAG = "MichaudXtreamVod"
    /**
     * Fixed name under Context.cacheDir. Staging truncates this file, reading opens it, and
     * clearing deletes it, so all three must use the same name.
     */
    private const val STAGING_FILE = "xtream_vod_staging.ndjson"
    /**
     * Counts redirects followed, not requests: openWithRedirects can issue up to MAX_REDIRECTS + 1
     * requests per user agent before giving up.
     */
    private const val MAX_REDIRECTS = 5
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 60_000

    /**
     * Guards stageCatalogToFile against overlapping runs. A second call made while one is in
     * progress returns already_running at once and never touches the staging file.
     */
    private val running = AtomicBoolean(false)

    /**
     * Read cursor shared between readStagingChunk calls. nextRow counts the rows already returned
     * from stagingReader, and closeReader resets both fields together.
     */
    private var stagingReader: BufferedReader? = null
    private var nextRow = 0

    /** Stream provider content into [STAGING_FILE]; returns counts only. */
    fun stageCatalogToFile(
        context: Context,
        hostUrl: String,
        username: String,
        password: String,
        m3u: Boolean,
        includeLive: Boolean,
        selectedLiveCatIds: Set<String>,
        loadAllLive: Boolean,
        selectedMovieCatIds: Set<String>,
        selectedSeriesCatIds: Set<String>,
        loadAllMovies: Boolean,
        loadAllSeries: Boolean,
    ): Map<String, Any?> {
        val start = System.currentTimeMillis()
        // compareAndSet both checks and claims the flag in one step. The finally block at the end
        // clears it on every exit path after this point.
        if (!running.compareAndSet(false, true)) {
            return mapOf("ok" to false, "movieCount" to 0, "seriesCount" to 0, "totalCount" to 0, "elapsedMs" to 0L, "error" to "already_running")
        }
        val stagingFile = File(context.cacheDir, STAGING_FILE)
        var movieCount = 0
        var seriesCount = 0
        var liveCount = 0
        var stage = "init"
        try {
            // Drops any open read cursor before the file is overwritten, so a chunk read cannot
            // continue into a file that is being rewritten.
            closeReader()
            // Passing false to FileOutputStream truncates any previous staging data. use flushes
            // and closes the writer even when an exception escapes, which happens before the catch
            // block deletes the file.
            BufferedWriter(OutputStreamWriter(FileOutputStream(stagingFile, false), Charsets.UTF_8), 64 * 1024).use { writer ->
                if (m3u) {
                    stage = "m3u"
                    liveCount = streamM3u(hostUrl, writer)
                    // An empty playlist counts as a failure, so the caller receives ok=false with
                    // error empty_playlist rather than a successful run with no rows.
                    if (liveCount == 0) throw ProviderResponseException("empty_playlist")
                    stage = "m3u"
                } else {
                    val normalizedHost = normalizeXtreamHost(hostUrl)
                    if (normalizedHost.isEmpty()) throw ProviderResponseException("missing_host")
                    // The username is trimmed before URL-encoding, but the password is encoded
                    // exactly as given, including any leading or trailing spaces.
                    val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
                    val encodedPass = URLEncoder.encode(password, "UTF-8")
                    val baseUrl = "$normalizedHost/player_api.php?username=$encodedUser&password=$encodedPass"

                    // Live channels are fetched only when includeLive is set and at least one live
                    // category would pass matchesSelection. Otherwise liveCount stays 0.
                    if (includeLive && (loadAllLive || selectedLiveCatIds.isNotEmpty())) {
                        stage = "live_categories"
                        // Live categories are not optional, so a failed or malformed category list
                        // aborts the whole staging run. The movie and series category lists below
                        // fall back to an empty map and their names to the fallback label.
                        val catMapLive = fetchCategoryMap("$baseUrl&action=get_live_categories", optional = false)
                        stage = "live_streams"
                        liveCount = streamLive("$baseUrl&action=get_live_streams", selectedLiveCatIds, loadAllLive, catMapLive, writer)
                    }
                    if (loadAllMovies || selectedMovieCatIds.isNotEmpty()) {
                        stage = "vod_categories"
                        val catMapMovies = fetchCategoryMap("$baseUrl&action=get_vod_categories", optional = true)
                        stage = "vod_streams"
                        movieCount = streamMovies("$baseUrl&action=get_vod_streams", selectedMovieCatIds, loadAllMovies, catMapMovies, writer)
                    }
                    if (loadAllSeries || selectedSeriesCatIds.isNotEmpty()) {
                        stage = "series_categories"
                        val catMapSeries = fetchCategoryMap("$baseUrl&action=get_series_categories", optional = true)
                        stage = "series"
                        seriesCount = streamSeries("$baseUrl&action=get_series", selectedSeriesCatIds, loadAllSeries, catMapSeries, writer)
                        stage = "series"
                    }
                }
            }
            val elapsedMs = System.currentTimeMillis() - start
            // For an M3U import, total equals the number of playlist entries while movieCount and
            // seriesCount stay 0. Live counts are reported only through totalCount.
            val total = liveCount + movieCount + seriesCount
            Log.i(TAG, "Staged liveOrM3u=$liveCount movies=$movieCount series=$seriesCount total=$total in ${elapsedMs}ms")
            return mapOf(
                "ok" to true,
                "movieCount" to movieCount,
                "seriesCount" to seriesCount,
                "totalCount" to total,
                "elapsedMs" to elapsedMs,
            )
        } catch (t: Throwable) {
            // Any failure, including catalog_row_too_large from writeRow or an HTTP error,
            // discards the partially written file. A caller therefore never reads a half-staged
            // catalog after ok=false.
            stagingFile.delete()
            val elapsedMs = System.currentTimeMillis() - start
            // Only ProviderResponseException messages become the error code, such as http_404 or
            // invalid_vod_catalog. Every other throwable is reported as stage_failed, and its
            // class name appears only in the diagnostic.
            val code = (t as? ProviderResponseException)?.message ?: "stage_failed"
            // The diagnostic combines the last stage reached, the exception class and the code,
            // for example vod_streams:ProviderResponseException:http_500.
            val diagnostic = "$stage:${t.javaClass.simpleName}:$code"
            Log.w(TAG, "stageCatalogToFile failed $diagnostic")
            return mapOf(
                "ok" to false,
                "movieCount" to movieCount,
                "seriesCount" to seriesCount,
                "totalCount" to 0,
                "elapsedMs" to elapsedMs,
                "error" to code,
                "diagnostic" to diagnostic,
            )
        } finally {
            running.set(false)
        }
    }

    /**
     * Nulls the field before closing, so the cursor is already reset even if close throws.
     */
    private fun closeReader() {
        val reader = stagingReader
        stagingReader = null
        nextRow = 0
        reader?.close()
    }

    /** Read up to [limitLines] staged rows as a JSON array, continuing from [offsetLines]. */
    fun readStagingChunk(context: Context, offsetLines: Int, limitLines: Int): String {
        return try {
            // Offset 0 always reopens the file from the start, which makes it the only way to
            // begin or restart a read.
            if (offsetLines == 0) {
                closeReader()
                val f = File(context.cacheDir, STAGING_FILE)
                stagingReader = f.bufferedReader(Charsets.UTF_8, 64 * 1024)
            }
            // This path is reached without a reader only when a non-zero offset arrives after the
            // file was fully read or cleared.
            val br = stagingReader ?: return "[]"
            // Only sequential reads are supported.
            if (offsetLines != nextRow) return "[]"

            val sb = StringBuilder("[")
            // The limit is clamped, so 0 or a negative value still reads one row, and 500 reads
            // 128.
            val limit = limitLines.coerceIn(1, 128)
            for (i in 0 until limit) {
                val line = br.readLine()
                // At end of file the reader is closed and nextRow drops to 0. With 300 staged rows
                // and limit 128, the call at offset 256 returns 44 rows, and any later non-zero
                // offset gets "[]".
                if (line == null) {
                    closeReader()
                    break
                }
                if (i > 0) sb.append(',')
                // Each staged line is already a complete JSON object, so joining the lines with
                // commas inside brackets produces a valid JSON array without re-parsing.
                sb.append(line)
                nextRow++
            }
            sb.append(']')
            sb.toString()
        } catch (e: Exception) {
            // Errors, such as a missing staging file on a fresh offset-0 read, are logged and
            // turned into an empty array rather than thrown.
            Log.w(TAG, "readStagingChunk failed (${e.javaClass.simpleName})")
            "[]"
        }
    }

    fun clearStagingFile(context: Context): Boolean {
        val f = File(context.cacheDir, STAGING_FILE)
        return try {
            closeReader()
            // A missing file counts as already cleared. Otherwise the result is whatever
            // File.delete reports.
            if (f.exists()) f.delete() else true
        } catch (_: Exception) {
            false
        }
    }

    private fun writeRow(writer: BufferedWriter, obj: JSONObject) {
        val line = obj.toString()
        // The limit counts characters of the serialized object. One oversized row throws and fails
        // the whole staging run rather than being skipped.
        if (line.length > 32 * 1024) {
            throw ProviderResponseException("catalog_row_too_large")
        }
        writer.write(line)
        writer.newLine()
    }

    /**
     * Matches attr="value" pairs such as group-title="News". Keys are lowercased when collected,
     * and a value cannot contain a double quote.
     */
    private val m3uAttrPattern = Regex("""([a-zA-Z0-9_-]+)="([^"]*)"""")
    /**
     * Lets a bare http or https line become a stream even with no preceding #EXTINF entry.
     */
    private val m3uHttpPattern = Regex("""^https?://""", RegexOption.IGNORE_CASE)

    private fun streamM3u(url: String, writer: BufferedWriter): Int {
        val conn = openWithRedirects(url)
        return try {
            requireSuccess(conn)
            val raw = BufferedInputStream(conn.inputStream, 64 * 1024)
            // The Content-Encoding header is checked here, and unwrapGzipAndBom also checks the
            // body's magic bytes, so compressed bodies without the header are still decompressed.
            val isGzip = conn.contentEncoding?.contains("gzip", ignoreCase = true) == true
            val reader = unwrapGzipAndBom(raw, isGzip).reader(Charsets.UTF_8).buffered(64 * 1024)
            var count = 0
            // Metadata from the last #EXTINF line, waiting for its stream URL.
            var pending: JSONObject? = null
            // useLines closes the reader when iteration ends, and the finally block below
            // disconnects the connection.
            reader.useLines { lines ->
                for (line in lines) {
                    val trimmed = line.trim()
                    when {
                        trimmed.startsWith("#EXTINF:") -> {
                            // Attributes are taken from before the first comma and the title from
                            // after it. For example, '#EXTINF:-1 tvg-id="a"
                            // group-title="News",Channel One' gives tvg-id a, category News and
                            // title Channel One.
                            val commaIdx = trimmed.indexOf(',')
                            val attrs = if (commaIdx >= 0) trimmed.substring(0, commaIdx) else trimmed
                            val meta = m3uAttrPattern.findAll(attrs).associate { m -> m.groupValues[1].lowercase(Locale.ROOT) to m.groupValues[2] }
                            var title = if (commaIdx >= 0) trimmed.substring(commaIdx + 1).trim() else "Unknown Channel"
                            // A blank display title falls back to the tvg-name attribute, then to
                            // Unknown Channel.
                            if (title.isBlank()) title = meta["tvg-name"].orEmpty().ifBlank { "Unknown Channel" }
                            // A second #EXTINF before any URL replaces the first one, so only the
                            // metadata closest to a URL is kept.
                            pending = JSONObject()
                                .put("title", title)
                                .put("categoryName", meta["group-title"].orEmpty().trim().ifBlank { "Uncategorized" })
                                .put("epgChannelId", meta["tvg-id"].orEmpty())
                                .put("logoUrl", meta["tvg-logo"].orEmpty())
                        }
                        // Comments, other directives and blank lines are skipped without clearing
                        // pending, so metadata carries across them to the next URL line.
                        trimmed.isEmpty() || trimmed.startsWith("#") -> Unit
                        // Once metadata is pending, the next non-comment line is used as its URL
                        // even if it lacks an http scheme. Without pending metadata, only http or
                        // https lines are kept, under default titles.
                        pending != null || m3uHttpPattern.containsMatchIn(trimmed) -> {
                            val obj = (pending ?: JSONObject().put("title", "Stream").put("categoryName", "Uncategorized"))
                                .put("mediaType", "m3u")
                                .put("streamUrl", trimmed)
                            writeRow(writer, obj)
                            count++
                            pending = null
                        }
                    }
                }
            }
            count
        } finally {
            conn.disconnect()
        }
    }

    private fun streamLive(
        url: String,
        selectedLiveCatIds: Set<String>,
        loadAllLive: Boolean,
        catMap: Map<String, String>,
        writer: BufferedWriter,
    ): Int {
        val conn = openWithRedirects(url)
        return try {
            requireSuccess(conn)
            val raw = BufferedInputStream(conn.inputStream, 64 * 1024)
            val isGzip = conn.contentEncoding?.contains("gzip", ignoreCase = true) == true
            var count = 0
            JsonReader(unwrapGzipAndBom(raw, isGzip).reader(Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                // The live endpoint must return an array. Unlike movies and series, a null or
                // object response is an error here, not an empty result.
                if (reader.peek() != JsonToken.BEGIN_ARRAY) throw ProviderResponseException("invalid_live_catalog")
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        throw ProviderResponseException("invalid_live_catalog")
                    }
                    var streamId = ""
                    var num: Int? = null
                    var name = ""
                    var categoryId = ""
                    var categoryIds = emptyList<String>()
                    var epgChannelId = ""
                    var icon = ""
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "stream_id" -> streamId = readScalarString(reader).trim()
                            "num" -> {
                                // Only a JSON number is read as the channel number. A quoted value
                                // such as "7" is skipped and treated as missing.
                                num = if (reader.peek() == JsonToken.NUMBER) {
                                    readScalarString(reader).toIntOrNull()
                                } else {
                                    reader.skipValue()
                                    null
                                }
                            }
                            "name" -> name = readScalarString(reader).trim()
                            "category_id" -> categoryId = readScalarString(reader).trim()
                            "category_ids" -> categoryIds = readStringList(reader)
                            "epg_channel_id" -> epgChannelId = readScalarString(reader).trim()
                            "stream_icon" -> icon = readScalarString(reader).trim()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // Rows with a missing, non-numeric or non-positive stream_id are dropped
                    // silently and do not advance count.
                    val sid = streamId.toLongOrNull() ?: continue
                    if (sid <= 0L) continue
                    if (!matchesSelection(categoryId, categoryIds, selectedLiveCatIds, loadAllLive)) continue
                    val resolvedName = resolveCategoryName(categoryId, categoryIds, selectedLiveCatIds, loadAllLive, catMap, "Live TV")
                        .take(256)
                    val title = name.ifBlank { "Channel $streamId" }.take(512)
                    // A missing or non-positive num falls back to the position among written rows.
                    // For example, the third channel written without a valid num gets number 3.
                    val chNum = num?.takeIf { it > 0 } ?: (count + 1)
                    val obj = JSONObject()
                        .put("mediaType", "live")
                        .put("streamId", streamId)
                        .put("title", title)
                        .put("categoryName", resolvedName)
                        .put("logoUrl", icon)
                        .put("epgChannelId", epgChannelId)
                        .put("number", chNum)
                    writeRow(writer, obj)
                    count++
                }
                reader.endArray()
                // Anything after the closing bracket, which lenient mode would otherwise accept,
                // fails the import as invalid_live_catalog.
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw ProviderResponseException("invalid_live_catalog")
                }
            }
            count
        } finally {
            conn.disconnect()
        }
    }

    /**
     * responseCode sends the request if it has not been sent yet. A 404 becomes
     * ProviderResponseException http_404, which surfaces as the error code in stageCatalogToFile.
     */
    internal fun requireSuccess(conn: HttpURLConnection) {
        val code = conn.responseCode
        if (code !in 200..299) {
            throw ProviderResponseException("http_$code")
        }
    }

    /** Optional category lists yield an empty map instead of failing. */
    private fun fetchCategoryMap(urlStr: String, optional: Boolean = false): HashMap<String, String> {
        val map = HashMap<String, String>()
        return try {
            val conn = openWithRedirects(urlStr)
            try {
                val code = conn.responseCode
                // Returning from inside the inner try still runs its finally, so the connection is
                // disconnected.
                if (optional && (code == 404 || code == 204)) return map
                if (code !in 200..299) {
                    throw ProviderResponseException("http_$code")
                }
                val raw = BufferedInputStream(conn.inputStream, 32 * 1024)
                val isGzip = conn.contentEncoding?.contains("gzip", ignoreCase = true) == true
                JsonReader(unwrapGzipAndBom(raw, isGzip).reader(Charsets.UTF_8)).use { reader ->
                    reader.isLenient = true
                    when (reader.peek()) {
                        // A null or object response gives an empty map even when the list is not
                        // optional. Only other top-level tokens are rejected.
                        JsonToken.NULL -> reader.skipValue()
                        JsonToken.BEGIN_OBJECT -> reader.skipValue()
                        JsonToken.BEGIN_ARRAY -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                                    reader.skipValue()
                                    continue
                                }
                                var catId = ""
                                var catName = ""
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "category_id" -> catId = readScalarString(reader).trim()
                                        "category_name" -> catName = readScalarString(reader).trim()
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                                if (catId.isNotEmpty() && catName.isNotEmpty()) {
                                    map[catId] = catName
                                }
                            }
                            reader.endArray()
                        }
                        else -> {
                            // The same error code is used for live categories, because this method
                            // serves all three category lists.
                            if (!optional) throw ProviderResponseException("invalid_vod_categories")
                        }
                    }
                }
                map
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // In optional mode every failure, including network errors and bad JSON, degrades to
            // an empty map. Category names then come from the fallback label in
            // resolveCategoryName.
            if (optional) map else throw e
        }
    }

    private fun streamMovies(
        urlStr: String,
        selectedCatIds: Set<String>,
        loadAll: Boolean,
        catMap: Map<String, String>,
        writer: BufferedWriter,
    ): Int {
        val conn = openWithRedirects(urlStr)
        return try {
            requireSuccess(conn)
            val raw = BufferedInputStream(conn.inputStream, 64 * 1024)
            val isGzip = conn.contentEncoding?.contains("gzip", ignoreCase = true) == true
            var count = 0
            JsonReader(unwrapGzipAndBom(raw, isGzip).reader(Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                when (reader.peek()) {
                    // A null or object body means an empty catalog. The return leaves the whole
                    // function with 0, and the finally still disconnects.
                    JsonToken.NULL, JsonToken.BEGIN_OBJECT -> {
                        reader.skipValue()
                        return 0
                    }
                    JsonToken.BEGIN_ARRAY -> Unit
                    else -> throw ProviderResponseException("invalid_vod_catalog")
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        throw ProviderResponseException("invalid_vod_catalog")
                    }
                    var streamId = ""
                    var name = ""
                    var categoryId = ""
                    var categoryIds = emptyList<String>()
                    var cover = ""
                    var rating = ""
                    // Defaults to mp4 when the field is absent, and the same fallback applies when
                    // it is present but blank.
                    var containerExt = "mp4"
                    var addedRaw = ""
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "stream_id" -> streamId = readScalarString(reader).trim()
                            "name" -> name = readScalarString(reader)
                            "category_id" -> categoryId = readScalarString(reader).trim()
                            "category_ids" -> categoryIds = readStringList(reader)
                            "stream_icon" -> cover = readScalarString(reader).trim()
                            "rating" -> rating = readScalarString(reader).trim()
                            "container_extension" -> containerExt = readScalarString(reader).trim().ifEmpty { "mp4" }
                            "added" -> addedRaw = readScalarString(reader).trim()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    val sid = streamId.toLongOrNull() ?: continue
                    if (sid <= 0L) continue
                    if (!matchesSelection(categoryId, categoryIds, selectedCatIds, loadAll)) continue
                    val resolvedName = resolveCategoryName(categoryId, categoryIds, selectedCatIds, loadAll, catMap, "Movies")
                        .take(256)
                    val title = name.ifBlank { "Movie $streamId" }.take(512)
                    val obj = JSONObject()
                        .put("id", "xt-movie-$streamId")
                        .put("mediaType", "movie")
                        .put("categoryName", resolvedName)
                        .put("title", title)
                    // posterUrl is omitted rather than written empty, while plot and year are
                    // always written as empty strings for movies.
                    if (cover.isNotEmpty()) obj.put("posterUrl", cover)
                    obj.put("plot", "")
                    obj.put("year", "")
                    obj.put("rating", rating)
                    obj.put("streamId", streamId)
                    obj.put("containerExt", containerExt)
                    // The added value goes through parseAddedTs, so movie rows carry milliseconds,
                    // or 0 when the field is missing or invalid.
                    obj.put("addedAt", parseAddedTs(addedRaw))
                    writeRow(writer, obj)
                    count++
                }
                reader.endArray()
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw ProviderResponseException("invalid_vod_catalog")
                }
            }
            count
        } finally {
            conn.disconnect()
        }
    }

    private fun streamSeries(
        urlStr: String,
        selectedCatIds: Set<String>,
        loadAll: Boolean,
        catMap: Map<String, String>,
        writer: BufferedWriter,
    ): Int {
        val conn = openWithRedirects(urlStr)
        return try {
            requireSuccess(conn)
            val raw = BufferedInputStream(conn.inputStream, 64 * 1024)
            val isGzip = conn.contentEncoding?.contains("gzip", ignoreCase = true) == true
            var count = 0
            JsonReader(unwrapGzipAndBom(raw, isGzip).reader(Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                when (reader.peek()) {
                    JsonToken.NULL, JsonToken.BEGIN_OBJECT -> {
                        reader.skipValue()
                        return 0
                    }
                    JsonToken.BEGIN_ARRAY -> Unit
                    else -> throw ProviderResponseException("invalid_vod_catalog")
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        throw ProviderResponseException("invalid_vod_catalog")
                    }
                    var seriesId = ""
                    var name = ""
                    var categoryId = ""
                    var categoryIds = emptyList<String>()
                    var cover = ""
                    var plot = ""
                    var rating = ""
                    var releaseDate = ""
                    var lastModified = ""
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "series_id" -> seriesId = readScalarString(reader).trim()
                            "name" -> name = readScalarString(reader)
                            "category_id" -> categoryId = readScalarString(reader).trim()
                            "category_ids" -> categoryIds = readStringList(reader)
                            "cover" -> cover = readScalarString(reader).trim()
                            "plot" -> plot = readScalarString(reader)
                            "rating" -> rating = readScalarString(reader).trim()
                            "releaseDate" -> releaseDate = readScalarString(reader).trim()
                            "last_modified" -> lastModified = readScalarString(reader).trim()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    val sid = seriesId.toLongOrNull() ?: continue
                    if (sid <= 0L) continue
                    if (!matchesSelection(categoryId, categoryIds, selectedCatIds, loadAll)) continue
                    val resolvedName = resolveCategoryName(categoryId, categoryIds, selectedCatIds, loadAll, catMap, "TV Series")
                        .take(256)
                    val title = name.ifBlank { "Series $seriesId" }.take(512)
                    // The year is the first four characters of releaseDate whatever they are. A
                    // value shorter than four characters gives an empty year.
                    val year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else ""
                    val obj = JSONObject()
                        .put("id", "xt-series-$seriesId")
                        .put("mediaType", "series")
                        .put("categoryName", resolvedName)
                        .put("title", title)
                    if (cover.isNotEmpty()) obj.put("posterUrl", cover)
                    // The plot is capped at 2048 characters, titles at 512 and category names at
                    // 256, which keeps typical rows under writeRow's size limit.
                    obj.put("plot", plot.take(2048))
                    obj.put("year", year)
                    obj.put("rating", rating)
                    obj.put("streamId", seriesId)
                    // last_modified stands in for the added time of series, converted to
                    // milliseconds like movies.
                    obj.put("addedAt", parseAddedTs(lastModified))
                    writeRow(writer, obj)
                    count++
                }
                reader.endArray()
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw ProviderResponseException("invalid_vod_catalog")
                }
            }
            count
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The primary category_id is tested first, then each entry of category_ids. A row with no ids
     * at all passes only when loadAll is set.
     */
    private fun matchesSelection(
        categoryId: String,
        categoryIds: List<String>,
        selectedSet: Set<String>,
        loadAll: Boolean,
    ): Boolean =
        if (loadAll) {
            true
        } else {
            when {
                categoryId.isNotEmpty() && selectedSet.contains(categoryId) -> true
                categoryIds.any { it.isNotEmpty() && selectedSet.contains(it) } -> true
                else -> false
            }
        }

    private fun resolveCategoryName(
        categoryId: String,
        categoryIds: List<String>,
        selectedSet: Set<String>,
        loadAll: Boolean,
        catMap: Map<String, String>,
        fallback: String,
    ): String {
        // Selected ids take priority. For example, with category_id 5 not selected, category_ids
        // [9] selected and both mapped, the row gets the name of 9.
        if (categoryId.isNotEmpty() && (loadAll || selectedSet.contains(categoryId))) {
            catMap[categoryId]?.let { return it }
        }
        for (id in categoryIds) {
            if (id.isNotEmpty() && (loadAll || selectedSet.contains(id))) {
                catMap[id]?.let { return it }
            }
        }
        // If no selected id has a mapped name, the primary id's name is still used even when it
        // was not selected. Only after that does the fallback label apply.
        return if (categoryId.isNotEmpty()) catMap[categoryId] ?: fallback else fallback
    }

    /** Accepts seconds or milliseconds; always returns milliseconds. */
    private fun parseAddedTs(raw: String): Long {
        if (raw.isEmpty()) return 0L
        // Fractional values are truncated, so 12.9 becomes 12 seconds and then 12000 ms.
        // Non-numeric text gives 0.
        val num = raw.toDoubleOrNull() ?: return 0L
        val n = num.toLong()
        if (n <= 0L) return 0L
        // Values under 10^12 are treated as seconds. For example, 1500000000 becomes
        // 1500000000000, while a 13-digit value is kept as milliseconds.
        return if (n < 1_000_000_000_000L) n * 1000L else n
    }

    private fun readScalarString(reader: JsonReader): String =
        when (reader.peek()) {
            JsonToken.STRING -> reader.nextString()
            // Numbers are returned as their original text rather than converted, so an id such as
            // 0012 keeps its digits. toLongOrNull later reads it as 12.
            JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.NULL -> {
                reader.nextNull()
                ""
            }
            else -> {
                reader.skipValue()
                ""
            }
        }

    private fun readStringList(reader: JsonReader): List<String> {
        // A non-array value such as a single string or number is skipped, not wrapped, so it
        // yields an empty list.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue()
            return emptyList()
        }
        val out = ArrayList<String>(2)
        reader.beginArray()
        while (reader.hasNext()) {
            val v = readScalarString(reader).trim()
            if (v.isNotEmpty()) out.add(v)
        }
        reader.endArray()
        return out
    }

    private fun normalizeXtreamHost(raw: String): String {
        var base = raw.trim()
        // Strips a trailing player_api.php and its query if the user pasted the full endpoint, so
        // the base URL does not repeat the path.
        base = base.replace(Regex("""/player_api\.php(?:\?.*)?$""", RegexOption.IGNORE_CASE), "")
        if (base.isEmpty()) return ""
        if (!base.contains(Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*://"""))) {
            base = "http://$base"
        }
        return base.trimEnd('/')
    }

    /**
     * Follows redirects manually; if the first user agent is rejected (403/406/451),
     * the request is retried with the second one.
     */
    internal fun openWithRedirects(urlStr: String): HttpURLConnection {
        val userAgents = listOf(
            "MichaudIPTV/2.0",
            "IPTVSmarters/1.0 (Linux; Android 11; Fire TV)",
        )
        // Each user agent starts again from the original URL with its own redirect count. The
        // returned connection is open, and the caller must disconnect it.
        for ((attempt, ua) in userAgents.withIndex()) {
            var current = urlStr
            var redirects = 0
            while (redirects <= MAX_REDIRECTS) {
                val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    // Automatic redirects are disabled so that every hop gets the same headers and
                    // the hop count is enforced here.
                    instanceFollowRedirects = false
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache, no-store")
                    setRequestProperty("Accept-Encoding", "gzip")
                    setRequestProperty("User-Agent", ua)
                }
                val code = conn.responseCode
                if (code in listOf(307, 308, 301, 302, 303)) {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    check(!location.isNullOrBlank()) { "Redirect without Location" }
                    // A relative Location is resolved against the URL that produced it.
                    current = URL(URL(current), location).toString()
                    redirects++
                    continue
                }
                // On the first attempt these codes trigger a retry with the next user agent. On
                // the second attempt they are returned, and requireSuccess then reports them as
                // http_403, http_406 or http_451.
                if ((code == 403 || code == 406 || code == 451) && attempt == 0) {
                    conn.disconnect()
                    break
                }
                return conn
            }
            // Reached when the inner loop ends after more than MAX_REDIRECTS hops. A break for a
            // rejected user agent leaves redirects within the limit and moves on to the next
            // attempt.
            if (redirects > MAX_REDIRECTS) throw IllegalStateException("Too many redirects")
        }
        throw IllegalStateException("Too many redirects")
    }

    /** Decompresses gzip (by header or magic bytes) and skips a leading UTF-8 BOM. */
    internal fun unwrapGzipAndBom(raw: BufferedInputStream, headerSaysGzip: Boolean): InputStream {
        // Peeks at the first two bytes and resets, so detection consumes nothing. An empty body
        // reads -1 twice and is passed through uncompressed.
        raw.mark(4)
        val first = raw.read()
        val second = raw.read()
        raw.reset()
        val isGzipMagic = first == 0x1f && second == 0x8b
        val decoded: InputStream =
            if (headerSaysGzip || isGzipMagic) {
                BufferedInputStream(GZIPInputStream(raw, 64 * 1024), 64 * 1024)
            } else {
                raw
            }
        // Both branches produce a BufferedInputStream, so the BOM check runs on decompressed text
        // too. If the first three bytes are not a UTF-8 BOM, reset returns them to the stream.
        if (decoded is BufferedInputStream) {
            decoded.mark(4)
            val b0 = decoded.read()
            val b1 = decoded.read()
            val b2 = decoded.read()
            val isBom = b0 == 0xef && b1 == 0xbb && b2 == 0xbf
            if (!isBom) decoded.reset()
        }
        return decoded
    }

    /**
     * Its message is the short error code reported to the caller. Any other exception type is
     * reported as stage_failed.
     */
    private class ProviderResponseException(message: String) : Exception(message)
}
