package com.dravinor.michaudplayer.v2.list

import android.graphics.Bitmap
import android.util.LruCache
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.ExecutorService

/**
 * Channel logos for the list views: RAM only (no disk), decoded down to a square target. Callers
 * set FIT_CENTER so logos show whole; on success the initials fallback is hidden so it does not
 * show through transparent logos.
 */
object ChannelLogoCache {
  // Logos are small; 8 MB holds several hundred at list sizes.
  private val ram =
      object : LruCache<String, Bitmap>(8 shl 20) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
      }

  private val executor: ExecutorService = PosterBitmapCache.newLoaderExecutor("logo-loader")

  /**
   * Main thread only; the same rules as [PosterBitmapCache.bind]: a blank url shows the initials,
   * a RAM hit is shown at once, otherwise the image is cleared and the load is applied only while
   * `imageView.tag` still holds this request.
   */
  fun bind(imageView: ImageView, fallbackText: TextView, url: String?, sizePx: Int) {
    if (url.isNullOrBlank()) {
      imageView.tag = null
      PosterBitmapCache.showFailure(imageView, fallbackText)
      return
    }
    val key = "$url@$sizePx"
    imageView.tag = key
    val cached = ram.get(key)
    if (cached != null) {
      PosterBitmapCache.showBitmap(imageView, fallbackText, cached)
      return
    }
    PosterBitmapCache.showFailure(imageView, fallbackText)
    executor.execute {
      val bitmap = runCatching { PosterBitmapCache.fetch(url)?.let { PosterBitmapCache.decodeSampled(it, sizePx, sizePx) } }.getOrNull()
      if (bitmap != null) ram.put(key, bitmap)
      PosterBitmapCache.mainHandler.post {
        if (imageView.tag != key) return@post
        if (bitmap != null) {
          PosterBitmapCache.showBitmap(imageView, fallbackText, bitmap)
        } else {
          PosterBitmapCache.showFailure(imageView, fallbackText)
        }
      }
    }
  }

  /** Bytes held in RAM. Safe off the main thread. */
  fun getRamBytes(): Long = ram.size().toLong()

  /** Empties RAM. Safe off the main thread. */
  fun clearAll() {
    ram.evictAll()
  }
}
