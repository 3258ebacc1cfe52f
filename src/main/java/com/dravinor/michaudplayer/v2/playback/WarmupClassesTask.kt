package com.dravinor.michaudplayer.v2.playback

import android.os.SystemClock
import android.util.Log

// Loads the Media3/ExoPlayer classes ahead of first use so their class-load cost is paid early.
// Errors are logged and otherwise ignored.
internal object WarmupClassesTask : Runnable {
  override fun run() {
    // elapsedRealtime is monotonic, so wall-clock changes do not affect the logged duration.
    val start = SystemClock.elapsedRealtime()
    try {
      // Classes load in order, and the first failing name stops the rest. Catching Throwable also
      // covers linkage errors, not just ClassNotFoundException.
      Class.forName("androidx.media3.ui.PlayerView")
      Class.forName("androidx.media3.exoplayer.ExoPlayer")
      Class.forName("androidx.media3.exoplayer.DefaultLoadControl")
      Class.forName("androidx.media3.exoplayer.trackselection.DefaultTrackSelector")
      Class.forName("androidx.media3.exoplayer.source.DefaultMediaSourceFactory")
      Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource")
      Class.forName("androidx.media3.extractor.ts.TsExtractor")
      Log.i("TvPlayback", "PlayerView & Media3 classes warmed in ${SystemClock.elapsedRealtime() - start}ms")
    } catch (t: Throwable) {
      Log.w("TvPlayback", "PlayerView warmup skipped: ${t.message}")
    }
  }
}
