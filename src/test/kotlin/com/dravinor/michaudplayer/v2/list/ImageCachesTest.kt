/*
 * Robolectric tests for the image views and caches. They cover the cached-image view's sizing,
 * scale mode and opacity; the poster cache's power-of-two downsampling, tag cancellation and disk
 * fallback; and the focus module's cache statistics and clearing. Source images are PNGs written
 * into a local Provider folder and fetched by URL, and each wait runs the main looper because
 * decoded bitmaps are posted back to it. Every cache test places its ImageView in a FrameLayout
 * whose first TextView is the fallback the caches show or hide.
 */
package com.dravinor.michaudplayer.v2.list

import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Provider
import testsupport.startHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageCachesTest {
  @Test
  fun cachedImageLoadsUriAtTargetSizeWithModeAndOpacity() = Provider().use { p ->
    val host = startHost("list.MichaudTvCachedImageModule")
    val view = host.mount("MichaudTvCachedImage", "img", mapOf("uri" to p.png("poster.png", 400, 600),
      "targetWidthDp" to 100, "targetHeightDp" to 150, "resizeMode" to "Contain", "imageOpacity" to 0.5f))
    val image = view.imageViews().single()
    waitFor { image.drawable != null }
    // The 400×600 source is decoded to exactly the 100×150 target.
    assertEquals(100 to 150, (image.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
    assertEquals(ImageView.ScaleType.FIT_CENTER to 0.5f, image.scaleType to image.alpha)
    // An empty uri clears the drawable, the stretch mode maps to FIT_XY, and an opacity of 3 ends
    // as alpha 1.
    host.setProps("img", mapOf("uri" to "", "resizeMode" to "stretch", "imageOpacity" to 3f))
    assertNull(image.drawable)
    assertEquals(ImageView.ScaleType.FIT_XY to 1f, image.scaleType to image.alpha)
  }

  /** Downsampling by powers of two to the target, tag-cancelled loads, and a disk hit on a RAM miss. */
  @Test
  fun posterCacheRules() = Provider().use { p ->
    val host = startHost()
    val url = p.png("big.png", 640, 960)
    // The TextView goes into the frame before the image, so the fallback getter finds it first.
    fun bound(w: Int, h: Int, tag: Boolean = true) = ImageView(host.activity).also { image ->
      FrameLayout(host.activity).apply { addView(TextView(context)); addView(image) }
      PosterBitmapCache.bind(host.activity, image, image.fallback, url, w, h)
      // Clearing the tag after bind means the finished load is not applied to this image, which
      // keeps its fallback.
      if (!tag) image.tag = null
    }
    val cancelled = bound(150, 200, tag = false)
    // The cache halves 640×960 while both sides stay at or above 150×200: first 320×480, then
    // 160×240. One more halving would go below the target.
    assertEquals(160 to 240, bound(150, 200).awaitBitmap().let { it.width to it.height })
    cancelled.assertFallbackShown()
    // Deleting the source makes the URL fail, so the next load can only come from the disk copy. A
    // 641 target is wider than the source, so no halving applies and the full 640×960 comes back.
    File(p.root, "big.png").delete()
    // Another target size misses RAM; the disk copy still serves it though the URL now fails.
    assertEquals(640 to 960, bound(641, 10).awaitBitmap().let { it.width to it.height })
    PosterBitmapCache.clearAll(host.activity)
    // After clearAll, and with the source file gone, nothing can serve the URL and the fallback
    // stays.
    bound(12, 12).assertFallbackShown()
  }

  @Test
  fun focusModuleReportsAndClearsImageCaches() = Provider().use { p ->
    val host = startHost("focus.MichaudTvFocusModule")
    // Empties both caches first; the value this call returns is not checked.
    host.call("MichaudTvFocus", "clearImageCache")
    fun load(url: String, logo: Boolean) = ImageView(host.activity).apply {
      val fallback = TextView(context)
      FrameLayout(host.activity).also { it.addView(fallback); it.addView(this) }
      if (logo) ChannelLogoCache.bind(this, fallback, url, 40) else PosterBitmapCache.bind(context, this, fallback, url, 100, 150)
      awaitBitmap()
    }
    load(p.png("a.png", 200, 300), logo = false)
    load(p.png("b.png", 100, 150), logo = false)
    load(p.png("logo.png", 80, 80), logo = true)
    val disk = File(p.root, "a.png").length() + File(p.root, "b.png").length()
    // RAM sizes count 4 bytes a pixel. Both posters end at 100×150, which is 60,000 bytes each and
    // 120,000 together. The 80×80 logo ends at 40×40, which is 6,400 bytes. Disk bytes equal the
    // two source files' sizes.
    assertEquals(mapOf("posterDiskBytes" to disk.toDouble(), "posterDiskFiles" to 2, "posterRamBytes" to 120_000.0,
      "logoRamBytes" to 6_400.0, "totalImageBytes" to (disk + 126_400).toDouble()), host.call("MichaudTvFocus", "getImageCacheStats"))
    // The reported cleared total is the disk bytes plus the 6,400 logo bytes.
    assertEquals(mapOf("clearedBytes" to (disk + 6_400).toDouble()), host.call("MichaudTvFocus", "clearImageCache"))
    assertEquals(mapOf("posterDiskBytes" to 0.0, "posterDiskFiles" to 0, "posterRamBytes" to 0.0, "logoRamBytes" to 0.0,
      "totalImageBytes" to 0.0), host.call("MichaudTvFocus", "getImageCacheStats"))
  }
}
