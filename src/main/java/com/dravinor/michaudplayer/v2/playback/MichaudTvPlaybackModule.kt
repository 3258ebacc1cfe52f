/*
 * Bridges the JavaScript side of an Expo app to native TV playback services: the keep-screen-on
 * window flag, a platform media session, HDMI and audio-output disconnect events, FFmpeg decoder
 * reporting, and EPG and VOD catalog storage work. Each exported call does one of three things: it
 * acts at once, it posts to the main thread through mainHandler, or it queues a task on one of
 * three single-thread executors (XMLTV import, EPG queries, catalog staging). Every async function
 * first checks for a React context and, when there is none, resolves a fixed fallback of the
 * expected shape without queueing anything. OnCreate sets up the session, the HDMI listeners and
 * the FFmpeg log line, and OnDestroy undoes them and stops the executors. The keep-screen-on flag
 * and its buffering watchdog are changed from tasks run on the main looper.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import androidx.media3.common.MimeTypes
import androidx.media3.decoder.ffmpeg.FfmpegLibrary

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance owns all listeners, the session and the executors, so creating and destroying the
 * module bounds their lifetime.
 */
class MichaudTvPlaybackModule : Module() {
    /**
     * Used to post keep-screen-on changes and teardown to the main thread, as the delivery handler
     * for the audio device callback, and as the timer for the buffering watchdog.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays null if no React context existed at creation, and is nulled on destroy, so every use
     * goes through a safe call.
     */
    internal var mediaSession: MediaSession? = null
    private var hdmiReceiver: BroadcastReceiver? = null
    private var hdmiCallback: AudioDeviceCallback? = null
    /**
     * Set once by the first broadcast delivery and never reset, so only that first delivery for
     * this module instance is skipped.
     */
    private var initialStickySkipped = false
    /**
     * Holds the one pending delayed clear of keep-screen-on, so a later state change can cancel it
     * before it fires.
     */
    internal var bufferingWatchdog: Runnable? = null
    /**
     * Daemon threads do not keep the process alive. The lowest priority lets a long import yield
     * to playback and to guide queries, which run on a separate thread.
     */
    private val xmltvImportExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MichaudXmltvImport").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
    /**
     * Shared by every EPG read and write, the player warm-up and storage stats, so these run one
     * at a time in submission order.
     */
    private val epgQueryExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MichaudEpgQuery").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    /**
     * Kept apart from the EPG executor so a slow catalog download or staging read does not delay
     * guide queries.
     */
    private val catalogExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MichaudXtreamCatalog").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    /**
     * Flips to true on the first warm-up request and never back, so the warm-up task is queued at
     * most once per module instance.
     */
    private val playerViewWarmed = AtomicBoolean(false)

    override fun definition() = ModuleDefinition {
        Name("MichaudTvPlayback")
        Events("onHdmiDisconnected", "onPlaybackInterrupt")

        // The session is created before the HDMI listeners, and neither step depends on the other.
        // Each one returns quietly without a React context.
        OnCreate {
            registerMediaSession()
            registerHdmiCallbacks()
            logFfmpegAvailability()
        }

        // Keep-screen-on is cleared first, then listeners are removed, then the session is
        // released. Nulling it makes later session updates no-ops. Last, the three workers stop:
        // queued tasks are dropped and a running import is interrupted, so it aborts.
        OnDestroy {
            clearKeepScreenOn()
            unregisterHdmiCallbacks()
            mediaSession?.release()
            mediaSession = null
            xmltvImportExecutor.shutdownNow()
            epgQueryExecutor.shutdownNow()
            catalogExecutor.shutdownNow()
        }

        // Window flags are changed on the main thread, so the call returns to JavaScript at once
        // and the change happens when the posted task runs.
        Function("setKeepScreenOn") { active: Boolean, isBuffering: Boolean ->
            mainHandler.post(UpdateKeepScreenOnTask(this@MichaudTvPlaybackModule, active, isBuffering))
        }

        // Both values are stored as given, with no range check on the renderer mode.
        Function("setMedia3DecoderConfig") { extensionRendererMode: Int, preferFfmpegAudio: Boolean ->
            MichaudMedia3RuntimeConfig.extensionRendererMode = extensionRendererMode
            MichaudMedia3RuntimeConfig.preferFfmpegAudioDecoders = preferFfmpegAudio
        }

        // Reports whether the FFmpeg audio decoder extension is available in
        // this build and which audio formats it can decode.
        Function("getFfmpegDecoderInfo") {
            // The map is built again on every call, and each supportsFormat call is skipped when
            // the library is unavailable.
            buildFfmpegInfoMap()
        }

        Function("warmPlayerView") {
            // compareAndSet makes the check and the flip one atomic step, so concurrent calls
            // still queue only one task.
            if (playerViewWarmed.compareAndSet(false, true)) {
                // It runs on the EPG query executor, so it queues behind or ahead of guide queries
                // instead of running in parallel with them.
                epgQueryExecutor.execute(WarmupClassesTask)
            }
            // An explicit Unit keeps the function's JavaScript result empty rather than the
            // Boolean of the if.
            Unit
        }

        // The string state is ignored, and only isPlaying decides the reported state.
        Function("updateMediaSessionState") { _state: String, isPlaying: Boolean ->
            val playbackStateCode = if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
            mediaSession?.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY)
                    .setState(playbackStateCode, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .build()
            )
            // The session is active only while playing, and both updates do nothing once the
            // session is null.
            mediaSession?.isActive = isPlaying
        }

        // Native XMLTV import into the EPG SQLite store. Runs on a single
        // dedicated low-priority worker thread, so overlapping imports queue
        // instead of running in parallel.
        AsyncFunction("importXmltvToSqlite") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            // The fallback is resolved on the calling thread and nothing is queued.
            if (context == null) {
                promise.resolve(
                    mapOf<String, Any?>(
                        "ok" to false, "matchedPrograms" to 0, "error" to "no_context"
                    )
                )
                return@AsyncFunction
            }
            // Missing or wrongly typed keys fall back to defaults: an empty url and playlist id,
            // "{}" for each JSON map, 0 for both time bounds, 24 programs per channel, priority 0
            // and 2 retention days.
            val url = request["url"] as? String ?: ""
            val playlistId = request["playlistId"] as? String ?: ""
            val exactIdMapJson = request["exactIdMapJson"] as? String ?: "{}"
            val uniqueNameMapJson = request["uniqueNameMapJson"] as? String ?: "{}"
            val uniqueGlobalNameMapJson = request["uniqueGlobalNameMapJson"] as? String ?: "{}"
            val channelRegionMapJson = request["channelRegionMapJson"] as? String ?: "{}"
            // Numbers from JavaScript may arrive as Double, so they are read as Number and
            // narrowed. A value of 3.9 for maxPerChannel becomes 3.
            val minEndTs = (request["minEndTs"] as? Number)?.toLong() ?: 0L
            val maxStartTs = (request["maxStartTs"] as? Number)?.toLong() ?: 0L
            val maxPerChannel = (request["maxPerChannel"] as? Number)?.toInt() ?: 24
            val sourceId = request["sourceId"] as? String ?: "provider"
            val sourceName = request["sourceName"] as? String ?: "Provider EPG"
            val sourcePriority = (request["sourcePriority"] as? Number)?.toInt() ?: 0
            val retentionDays = (request["retentionDays"] as? Number)?.toInt() ?: 2
            val allowGlobalNameFallback = request["allowGlobalNameFallback"] as? Boolean ?: false

            // The context and all arguments are captured before queueing, so the task does not
            // read the request map later.
            xmltvImportExecutor.execute {
                // runCatching wraps both the import and the building of the result map, so a throw
                // in either one ends in the failure branch below.
                runCatching {
                    // The abort check reads the worker's interrupt flag, which shutdownNow in
                    // OnDestroy sets.
                    val result = XmltvStreamImporter.import(
                        context = context,
                        url = url,
                        playlistId = playlistId,
                        exactIdMapJson = exactIdMapJson,
                        uniqueNameMapJson = uniqueNameMapJson,
                        uniqueGlobalNameMapJson = uniqueGlobalNameMapJson,
                        channelRegionMapJson = channelRegionMapJson,
                        minEndTs = minEndTs,
                        maxStartTs = maxStartTs,
                        maxPerChannel = maxPerChannel,
                        sourceId = sourceId,
                        sourceName = sourceName,
                        sourcePriority = sourcePriority,
                        retentionDays = retentionDays,
                        allowGlobalNameFallback = allowGlobalNameFallback,
                        shouldAbort = { Thread.currentThread().isInterrupted },
                    )
                    // Counts are sent as Double because JavaScript numbers are doubles.
                    // skipReason, tail and the reason and row fields are passed through unchanged.
                    mapOf<String, Any?>(
                        "ok" to result.ok,
                        "channels" to result.channels.toDouble(),
                        "programsInserted" to result.programsInserted.toDouble(),
                        "programsDroppedNoMapping" to result.programsDroppedNoMapping.toDouble(),
                        "programsUpdated" to result.programsUpdated.toDouble(),
                        "programsRetained" to result.programsRetained.toDouble(),
                        "bytesDownloaded" to result.bytesDownloaded.toDouble(),
                        "skipReason" to result.skipReason,
                        "tail" to result.tail,
                        "timeParseReasons" to result.timeParseReasons,
                        "noMappingReasons" to result.noMappingReasons,
                        "progressiveRows" to result.progressiveRows,
                    )
                }.onSuccess { promise.resolve(it) }
                    .onFailure {
                        // Failures resolve instead of rejecting, with ok false and the exception
                        // message, or the exception's class name when the message is null.
                        // matchedPrograms appears only in this failure map and in the no-context
                        // map.
                        promise.resolve(
                            mapOf<String, Any?>(
                                "ok" to false, "matchedPrograms" to 0,
                                "error" to (it.message ?: it::class.java.simpleName)
                            )
                        )
                    }
            }
        }

        // Program read for the guide grid, run on the EPG query executor.
        AsyncFunction("queryEpgProgramsJson") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                // The fallback is an empty JSON array string, the same type the query resolves
                // with.
                promise.resolve("[]")
                return@AsyncFunction
            }
            val playlistId = request["playlistId"] as? String ?: ""
            val minEndTs = (request["minEndTs"] as? Number)?.toLong() ?: 0L
            // With no upper bound given, Long.MAX_VALUE leaves the window open-ended past
            // minEndTs. The default cap is 35000 rows.
            val maxStartTs = (request["maxStartTs"] as? Number)?.toLong() ?: Long.MAX_VALUE
            val limit = (request["limit"] as? Number)?.toInt() ?: 35000

            epgQueryExecutor.execute {
                // The query runs on the worker thread, and its JSON string is resolved directly
                // with no extra handling around it.
                promise.resolve(
                    XmltvStreamImporter.queryProgramsJson(
                        context = context,
                        playlistId = playlistId,
                        minEndTs = minEndTs,
                        maxStartTs = maxStartTs,
                        limit = limit
                    )
                )
            }
        }

        AsyncFunction("getEpgLastFetched") { playlistId: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                // A missing context reads as never fetched, which is 0.0.
                promise.resolve(0.0)
                return@AsyncFunction
            }
            epgQueryExecutor.execute(GetLastFetchedTask(context, playlistId, promise))
        }

        AsyncFunction("queryEpgProgramsForChannelsJson") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("[]")
                return@AsyncFunction
            }
            val playlistId = request["playlistId"] as? String ?: ""
            // A value that is not a list becomes empty. Null entries are dropped and other entries
            // are turned into strings, so [12, null, "a"] becomes ["12", "a"].
            val epgChannelIds = request["epgChannelIds"] as? List<*> ?: emptyList<String>()
            val epgChannelIdsList = epgChannelIds.mapNotNull { it?.toString() }
            val minEndTs = (request["minEndTs"] as? Number)?.toLong() ?: 0L
            val maxStartTs = (request["maxStartTs"] as? Number)?.toLong() ?: Long.MAX_VALUE
            // The default limit is 8000, lower than the whole-guide query because this read covers
            // only the listed channels. A missing channelPairsJson becomes an empty string rather
            // than "{}".
            val limit = (request["limit"] as? Number)?.toInt() ?: 8000
            val globalOffsetMinutes = (request["globalOffsetMinutes"] as? Number)?.toInt() ?: 0
            val channelPairsJson = request["channelPairsJson"] as? String ?: ""

            epgQueryExecutor.execute(
                QueryProgramsJsonTask(
                    context, playlistId, epgChannelIdsList, minEndTs, maxStartTs, limit,
                    globalOffsetMinutes, channelPairsJson, promise
                )
            )
        }

        AsyncFunction("searchEpgProgramsJson") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("[]")
                return@AsyncFunction
            }
            val playlistId = request["playlistId"] as? String ?: ""
            val query = request["query"] as? String ?: ""
            val minEndTs = (request["minEndTs"] as? Number)?.toLong() ?: 0L
            val maxStartTs = (request["maxStartTs"] as? Number)?.toLong() ?: Long.MAX_VALUE
            // The search results default to a cap of 80 rows over an open time window.
            // globalOffsetMinutes defaults to 0.
            val limit = (request["limit"] as? Number)?.toInt() ?: 80
            val globalOffsetMinutes = (request["globalOffsetMinutes"] as? Number)?.toInt() ?: 0

            epgQueryExecutor.execute(
                SearchProgramsJsonTask(
                    context, playlistId, query, minEndTs, maxStartTs, limit, globalOffsetMinutes, promise
                )
            )
        }

        AsyncFunction("getEpgStatus") { playlistId: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                // The fallback has the same three keys as a real status, with both timestamps as
                // 0.0 and the count as 0.
                promise.resolve(mapOf("lastFetchedTs" to 0.0, "maxEndTs" to 0.0, "programCount" to 0))
                return@AsyncFunction
            }
            epgQueryExecutor.execute(GetEpgStatusTask(promise, context, playlistId))
        }

        AsyncFunction("clearEpgDatabase") { playlistId: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            epgQueryExecutor.execute(ClearPlaylistEpgTask(promise, context, playlistId))
        }

        AsyncFunction("queryEpgChannelLogosJson") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                // The logo fallback is an empty JSON object, not an array, which matches an
                // id-keyed result.
                promise.resolve("{}")
                return@AsyncFunction
            }
            val playlistId = request["playlistId"] as? String ?: ""
            // A missing or non-list value becomes an empty list, and entries are cleaned the same
            // way as in the channel query.
            val epgChannelIds = (request["epgChannelIds"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
            epgQueryExecutor.execute(QueryChannelLogosJsonTask(promise, context, playlistId, epgChannelIds))
        }

        AsyncFunction("updateEpgSourceConfig") { configJson: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            // The whole config is passed on as one JSON string, with no parsing here.
            epgQueryExecutor.execute(UpdateSourcePrioritiesTask(promise, context, configJson))
        }

        // Removes the data of one guide source. Resolves false on no_context.
        AsyncFunction("deleteEpgSourceData") { sourceId: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            epgQueryExecutor.execute(DeleteSourceDataTask(promise, context, sourceId))
        }

        AsyncFunction("pruneEpgDatabase") { retentionDays: Int, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                // A missing context resolves 0, which reads as nothing pruned.
                promise.resolve(0)
                return@AsyncFunction
            }
            epgQueryExecutor.execute(PruneByRetentionTask(promise, context, retentionDays))
        }

        AsyncFunction("setEpgManualOverride") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            // Missing fields become empty strings rather than rejecting the call, and they reach
            // the task as given.
            val channelId = request["channelId"] as? String ?: ""
            val xmlChannelId = request["xmlChannelId"] as? String ?: ""
            val displayName = request["displayName"] as? String ?: ""
            val channelName = request["channelName"] as? String ?: ""
            epgQueryExecutor.execute(
                SetManualOverrideTask(promise, context, channelId, xmlChannelId, displayName, channelName)
            )
        }

        AsyncFunction("removeEpgManualOverride") { channelId: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            epgQueryExecutor.execute(RemoveManualOverrideTask(promise, context, channelId))
        }

        AsyncFunction("listEpgManualOverridesJson") { promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("[]")
                return@AsyncFunction
            }
            epgQueryExecutor.execute(ListManualOverridesJsonTask(promise, context))
        }

        AsyncFunction("setEpgChannelOffset") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            val channelId = request["channelId"] as? String ?: ""
            // A missing offset becomes 0 minutes. A value like 30.7 becomes 30.
            val offsetMinutes = (request["offsetMinutes"] as? Number)?.toInt() ?: 0
            val channelName = request["channelName"] as? String ?: ""
            epgQueryExecutor.execute(
                SetChannelOffsetTask(promise, context, channelId, offsetMinutes, channelName)
            )
        }

        AsyncFunction("listEpgChannelOffsetsJson") { promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("[]")
                return@AsyncFunction
            }
            epgQueryExecutor.execute(ListChannelOffsetsJsonTask(promise, context))
        }

        AsyncFunction("searchXmltvChannelsJson") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("[]")
                return@AsyncFunction
            }
            val query = request["query"] as? String ?: ""
            val sourceId = request["sourceId"] as? String ?: ""
            // Channel search defaults to 40 results. An empty sourceId is passed as is.
            val limit = (request["limit"] as? Number)?.toInt() ?: 40
            epgQueryExecutor.execute(SearchXmltvChannelsJsonTask(promise, context, query, sourceId, limit))
        }

        AsyncFunction("getEpgDiagnosticsJson") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("{}")
                return@AsyncFunction
            }
            val playlistId = request["playlistId"] as? String ?: ""
            // totalChannels comes from the caller, with 0 when absent.
            val totalChannels = (request["totalChannels"] as? Number)?.toInt() ?: 0
            epgQueryExecutor.execute(GetEpgDiagnosticsJsonTask(promise, context, playlistId, totalChannels))
        }

        AsyncFunction("getMatchedEpgChannelIdsJson") { playlistId: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("[]")
                return@AsyncFunction
            }
            epgQueryExecutor.execute(GetMatchedEpgChannelIdsJsonTask(promise, context, playlistId))
        }

        // Stages the playlist's VOD and series catalog on the catalog executor.
        // Category ids are trimmed and blank ones dropped.
        AsyncFunction("stagePlaylistCatalog") { request: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(
                    mapOf<String, Any?>(
                        "ok" to false, "movieCount" to 0, "seriesCount" to 0,
                        "totalCount" to 0, "error" to "no_context"
                    )
                )
                return@AsyncFunction
            }
            val hostUrl = request["hostUrl"] as? String ?: ""
            val username = request["username"] as? String ?: ""
            val password = request["password"] as? String ?: ""
            // Entries are turned into strings and trimmed, blanks are dropped, and the set removes
            // duplicates. For example, [" 12 ", "12", "", null] becomes {"12"}.
            val selectedMovieCatIds =
                (request["selectedMovieCatIds"] as? List<*> ?: emptyList<Any?>())
                    .mapNotNull { it?.toString()?.trim() }
                    .filter { it.isNotEmpty() }.toSet()
            val selectedSeriesCatIds =
                (request["selectedSeriesCatIds"] as? List<*> ?: emptyList<Any?>())
                    .mapNotNull { it?.toString()?.trim() }
                    .filter { it.isNotEmpty() }.toSet()
            // Both "load all" flags default to false, so only the selected categories apply unless
            // the caller sets them.
            val loadAllMovies = request["loadAllMovies"] as? Boolean ?: false
            val loadAllSeries = request["loadAllSeries"] as? Boolean ?: false

            // The raw request map is passed along too, so keys not unpacked here still reach
            // stageCatalogToFile.
            catalogExecutor.execute(
                StageCatalogTask(
                    context, hostUrl, username, password, request, selectedMovieCatIds,
                    selectedSeriesCatIds, loadAllMovies, loadAllSeries, promise
                )
            )
        }

        // Sliced read-back of the VOD staging area.
        AsyncFunction("readVodStagingChunk") { startIndex: Int, endIndex: Int, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve("[]")
                return@AsyncFunction
            }
            // The reader takes a count; JS passes a range.
            catalogExecutor.execute(ReadStagingChunkTask(promise, context, startIndex, endIndex - startIndex))
        }

        AsyncFunction("clearVodStagingFile") { promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            // Clearing runs on the catalog executor, so it waits for any staging or chunk read
            // queued before it.
            catalogExecutor.execute(ClearStagingFileTask(promise, context))
        }

        AsyncFunction("getStorageStats") { catalogDbPath: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                // Byte sizes are Double in both the fallback and the normal result shape.
                promise.resolve(mapOf("catalogDbBytes" to 0.0, "epgDbBytes" to 0.0, "stagingBytes" to 0.0))
                return@AsyncFunction
            }
            // The stats run on the EPG query executor, not the catalog one, so they wait behind
            // queued guide work.
            epgQueryExecutor.execute(StorageStatsTask(catalogDbPath, context, promise))
        }

        Function("exitApplication") {
            // Runs on the main thread.
            mainHandler.post(TeardownTask(this@MichaudTvPlaybackModule))
        }
    }

    /**
     * Called from a task on the main thread. With no current activity it returns before touching
     * the watchdog, so a pending clear stays scheduled.
     */
    internal fun updateKeepScreenOnState(active: Boolean, isBuffering: Boolean) {
        val activity = appContext.currentActivity ?: return
        // Any earlier watchdog is cancelled first, so at most one delayed clear is ever pending.
        bufferingWatchdog?.let { mainHandler.removeCallbacks(it) }
        bufferingWatchdog = null
        if (active) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // For example, active with isBuffering true sets the flag and clears it 45 seconds
            // later unless another call cancels it first. Active with isBuffering false keeps the
            // flag set until a later call clears it.
            if (isBuffering) {
                // The runnable captures this activity, so it clears the flag on that window even
                // if the current activity has changed by then.
                bufferingWatchdog = Runnable { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                    .also { mainHandler.postDelayed(it, 45_000L) }
            }
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * It is posted so that it runs on the main thread when called from OnDestroy or from the HDMI
     * listeners. It cancels the pending watchdog but leaves the field holding it.
     */
    private fun clearKeepScreenOn() {
        mainHandler.post {
            bufferingWatchdog?.let { mainHandler.removeCallbacks(it) }
            appContext.currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // isAvailable() and getVersion() are guarded: on a build where the native
    // library failed to load they throw, and the decoder is reported as
    // unavailable instead of crashing the module.
    private fun buildFfmpegInfoMap(): Map<String, Any> {
        // A failed native load can surface as an Error rather than an Exception, which is why
        // Throwable is caught here.
        val available = try {
            FfmpegLibrary.isAvailable()
        } catch (_: Throwable) {
            false
        }
        val version = if (available) {
            try {
                // A null version is reported as an empty string, so the map values are never null.
                FfmpegLibrary.getVersion() ?: ""
            } catch (_: Throwable) {
                ""
            }
        } else {
            ""
        }
        // The && short-circuits, so supportsFormat is never called when the library is
        // unavailable, and every support flag is then false.
        return mapOf(
            "available" to available,
            "version" to version,
            "supportsAc3" to (available && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AC3)),
            "supportsEac3" to (available && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_E_AC3)),
            "supportsDts" to (available && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_DTS)),
            "supportsMp2" to (available && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2))
        )
    }

    private fun logFfmpegAvailability() {
        // Reuses the same guarded probe as getFfmpegDecoderInfo, so the log line and the
        // JavaScript report agree.
        val f = buildFfmpegInfoMap()
        Log.i(
            "MichaudV2Ffmpeg",
            "available=${f["available"]} version=${f["version"]} " +
                "ac3=${f["supportsAc3"]} eac3=${f["supportsEac3"]} " +
                "dts=${f["supportsDts"]} mp2=${f["supportsMp2"]}"
        )
    }

    private fun registerMediaSession() {
        val context = appContext.reactContext ?: return
        // The session is created but not activated. updateMediaSessionState later sets its state
        // and whether it is active.
        mediaSession = MediaSession(context, "MichaudPlayerV2Session")
    }

    private fun registerHdmiCallbacks() {
        val context = appContext.reactContext ?: return
        // Without an AudioManager neither listener is registered, including the broadcast receiver
        // below.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        hdmiCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                // Matches TYPE_HDMI, TYPE_HDMI_ARC and TYPE_HDMI_EARC. TYPE_HDMI_EARC is only
                // compared on API S and above.
                val removedHdmi = removedDevices.any { device ->
                    device.type == AudioDeviceInfo.TYPE_HDMI ||
                        device.type == AudioDeviceInfo.TYPE_HDMI_ARC ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && device.type == AudioDeviceInfo.TYPE_HDMI_EARC)
                }
                // Only removals that include an HDMI-type device act. Other output changes are
                // ignored.
                if (removedHdmi) {
                    // Keep-screen-on is cleared before JavaScript is told, so the screen can sleep
                    // even if nothing handles the event.
                    clearKeepScreenOn()
                    sendEvent("onHdmiDisconnected", mapOf("reason" to "audio_device_removed"))
                }
            }
        }
        // The callback is delivered on mainHandler, so its work runs on the main thread.
        audioManager.registerAudioDeviceCallback(hdmiCallback, mainHandler)

        // This is a second, independent source of HDMI disconnects, so JavaScript may see either
        // reason string.
        hdmiReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // The first delivery is the sticky broadcast replayed on registration.
                if (!initialStickySkipped) {
                    initialStickySkipped = true
                    return
                }
                // A missing intent or state extra counts as 1 (plugged in). Only an explicit 0 is
                // treated as unplugged.
                val state = intent?.getIntExtra("state", 1) ?: 1
                if (state == 0) {
                    clearKeepScreenOn()
                    sendEvent("onHdmiDisconnected", mapOf("reason" to "hdmi_audio_unplugged"))
                }
            }
        }
        // The action is given as a literal string, and the receiver is registered on the React
        // context that unregisterHdmiCallbacks later uses.
        context.registerReceiver(hdmiReceiver, IntentFilter("android.media.action.HDMI_AUDIO_PLUG"))
    }

    private fun unregisterHdmiCallbacks() {
        // Without a React context nothing is unregistered, and neither listener field is cleared.
        val context = appContext.reactContext ?: return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A null AudioManager skips removing the callback.
        hdmiCallback?.let { audioManager?.unregisterAudioDeviceCallback(it) }
        hdmiReceiver?.let {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That exception is swallowed so teardown continues to the session
                // release and executor shutdown.
                context.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
    }
}
