/*
 * Tests the playback module by starting a test host with startHost, calling module functions by
 * name through host.call, and advancing the main looper with host.idle. Most tests check the host
 * activity's keep-screen-on window flag, which the keep-awake, buffering watchdog, HDMI removal
 * and exit tests all change. Other tests check the module's public fields, the static Media3
 * runtime config, log lines under the TvPlayback tag, events the host recorded, and byte totals of
 * files written into the app's files, database and cache directories.
 */
package com.dravinor.michaudplayer.v2.playback

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import testsupport.startHost
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PlaybackModuleTest {
  /**
   * JUnit creates a new instance for each test method, so every test starts its own host and
   * module with no state shared between tests.
   */
  private val host = startHost("playback.MichaudTvPlaybackModule")
  /**
   * Looked up from the host's registry so tests can read fields such as mediaSession and
   * bufferingWatchdog directly; the !! stops setup at once if no module is registered under that
   * name.
   */
  private val module = host.modules["MichaudTvPlayback"]!!.module as MichaudTvPlaybackModule

  private fun call(fn: String, vararg args: Any?) = host.call("MichaudTvPlayback", fn, *args)
  /**
   * Kotlin's infix and binds tighter than !=, so the flags are masked first and the result is then
   * compared with zero.
   */
  private fun screenOn() = host.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
  /**
   * Idles the host after each call so that any work the call posted to the looper has run before
   * the flag is read.
   */
  private fun keepOn(active: Boolean, buffering: Boolean) = call("setKeepScreenOn", active, buffering).also { host.idle() }

  @Test
  fun keepScreenOnSetsAndClearsTheWindowFlag() {
    keepOn(true, false)
    assertTrue(screenOn())
    keepOn(false, false)
    assertFalse(screenOn())
  }

  @Test
  fun bufferingWatchdogClearsAfter45sAndALaterCallCancelsIt() {
    // The window has to stay on through 44 s of buffering and clear once the clock reaches 45 s in
    // total.
    keepOn(true, true)
    host.idle(44_000)
    assertTrue(screenOn())
    host.idle(1_000)
    assertFalse(screenOn())
    // A buffering call followed by a non-buffering one must cancel the new watchdog, so the flag
    // is still set 60 s later.
    keepOn(true, true)
    keepOn(true, false)
    host.idle(60_000)
    assertTrue(screenOn())
  }

  @Test
  fun decoderConfigAndFfmpegInfo() {
    // The mode value 2 and the prefer flag are checked only for being stored unchanged in the
    // static config object.
    call("setMedia3DecoderConfig", 2, true)
    assertEquals(2, MichaudMedia3RuntimeConfig.extensionRendererMode)
    assertTrue(MichaudMedia3RuntimeConfig.preferFfmpegAudioDecoders)
    // The Jellyfin FfmpegLibrary is real; its native library is Android-only, so it is unavailable here.
    val info = call("getFfmpegDecoderInfo") as Map<*, *>
    assertEquals(mapOf("available" to false, "version" to "", "supportsAc3" to false, "supportsEac3" to false,
      "supportsDts" to false, "supportsMp2" to false), info)
  }

  @Test
  fun warmPlayerViewRunsOncePerModule() {
    call("warmPlayerView")
    call("warmPlayerView")
    call("getStorageStats", "") // queued behind the warm-up on the same executor
    // Two warm-up calls must give exactly one log line, which shows that the second call did
    // nothing.
    val logs = ShadowLog.getLogsForTag("TvPlayback").map { it.msg }
    // media3-exoplayer-hls is not served by Maven Central, so the warm-up stops at HlsMediaSource.
    assertEquals(listOf("PlayerView warmup skipped: androidx.media3.exoplayer.hls.HlsMediaSource"), logs)
  }

  @Test
  fun mediaSessionFollowsPlayingStateAndIsReleasedOnDestroy() {
    val session = module.mediaSession!!
    // Robolectric's session binder keeps nothing, so the states sent to it are recorded on the way.
    val states = ArrayList<Int>()
    // Uses reflection to swap the session's private binder for a dynamic proxy that has the same
    // interfaces, records the state of each setPlaybackState call, and passes every call on to the
    // original binder.
    val binder = MediaSession::class.java.getDeclaredField("mBinder").apply { isAccessible = true }
    val real = binder.get(session)
    binder.set(session, Proxy.newProxyInstance(real.javaClass.classLoader, real.javaClass.interfaces) { _, m, a ->
      if (m.name == "setPlaybackState") states += (a[0] as PlaybackState).state
      // Proxy hands in null arguments for methods that take none, so orEmpty keeps the spread from
      // failing.
      m.invoke(real, *a.orEmpty())
    })
    // Playing with true must make the session active and send STATE_PLAYING; false must deactivate
    // it and send STATE_PAUSED, in that order.
    call("updateMediaSessionState", "playing", true)
    assertTrue(session.isActive)
    call("updateMediaSessionState", "playing", false)
    assertFalse(session.isActive)
    assertEquals(listOf(PlaybackState.STATE_PLAYING, PlaybackState.STATE_PAUSED), states)
    // Destroying the host must release the session and null the module's field.
    host.destroy()
    assertNull(module.mediaSession)
  }

  @Test
  fun hdmiAudioDeviceRemovalSendsEventAndClearsKeepScreenOn() {
    val audio = shadowOf(host.appContext.reactContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    val hdmi = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build()
    val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    // Both outputs are added with notification on, so the module's device callback sees each
    // removal that follows.
    audio.addOutputDevice(hdmi, true)
    audio.addOutputDevice(speaker, true)
    keepOn(true, false)
    // Removing the speaker while HDMI remains must leave the flag set; only removing the HDMI
    // output sends the event and clears it.
    audio.removeOutputDevice(speaker, true)
    host.idle()
    assertTrue(screenOn())
    audio.removeOutputDevice(hdmi, true)
    host.idle()
    assertEquals(listOf("onHdmiDisconnected" to mapOf("reason" to "audio_device_removed")), host.events.map { it.name to it.body })
    assertFalse(screenOn())
  }

  @Test
  fun hdmiUnplugBroadcastSkipsTheStickyReplay() {
    val ctx = host.appContext.reactContext!!
    fun plug(state: Int) = Intent("android.media.action.HDMI_AUDIO_PLUG").putExtra("state", state)
    // A sticky broadcast is kept by the system, so any receiver registered later for this action
    // gets it at once.
    ctx.sendStickyBroadcast(plug(0))
    // A module registering while the sticky unplug is held gets it replayed, and skips it.
    val h = startHost("playback.MichaudTvPlaybackModule")
    h.call("MichaudTvPlayback", "setKeepScreenOn", true, false)
    h.idle()
    // No events means the module ignored the replayed sticky unplug.
    assertTrue(h.events.isEmpty())
    // A fresh unplug (state 0) sends one event, and the plug (state 1) sends none, so the list
    // holds one reason.
    ctx.sendBroadcast(plug(0))
    ctx.sendBroadcast(plug(1))
    h.idle()
    assertEquals(listOf("hdmi_audio_unplugged"), h.events.map { (it.body as Map<*, *>)["reason"] })
    assertEquals(0, h.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
  }

  @Test
  fun storageStatsSumsCatalogEpgAndStagingFiles() {
    val ctx = host.appContext.reactContext!!
    // The catalog database plus its -wal and -shm files must add up to 100 + 20 + 3 = 123 bytes;
    // the EPG database gives 50 and the staging file 7.
    val catalog = File(ctx.filesDir, "catalog.db").apply { writeBytes(ByteArray(100)) }
    File(catalog.path + "-wal").writeBytes(ByteArray(20))
    File(catalog.path + "-shm").writeBytes(ByteArray(3))
    // Creates the parent directory because the databases directory may not exist yet in a fresh
    // context, and the write would fail without it.
    ctx.getDatabasePath("tvplayer-v2-epg.db").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(50)) }
    File(ctx.cacheDir, "xtream_vod_staging.ndjson").writeBytes(ByteArray(7))
    // Only the catalog path is passed in, so the module finds the EPG and staging files by their
    // fixed names; every size comes back as a Double.
    assertEquals(mapOf("catalogDbBytes" to 123.0, "epgDbBytes" to 50.0, "stagingBytes" to 7.0),
      call("getStorageStats", catalog.path))
  }

  @Test
  fun exitApplicationTearsDownAndFinishesTheTask() {
    // Starts a buffering watchdog and an active session so the exit call has something to tear
    // down.
    keepOn(true, true)
    call("updateMediaSessionState", "playing", true)
    val session = module.mediaSession!!
    call("exitApplication")
    host.idle()
    assertNull(module.bufferingWatchdog)
    assertNull(module.mediaSession)
    assertFalse(session.isActive)
    assertFalse(screenOn())
    assertTrue(host.activity.isFinishing)
  }
}
