/*
 * Hosts a single ImageView that fills its parent and is center-cropped by default, and loads it
 * through PosterBitmapCache.bind. The uri and the two target sizes in dp are stored, and any
 * change to them goes through rebind. Each setter ignores a value equal to the stored one, and
 * size changes reload only once a uri is set. Resize mode and opacity act on the ImageView
 * directly and never reload.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class MichaudCachedImageView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout: Boolean = true

  private val imageView =
      ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.CENTER_CROP
      }

  private var uri: String = ""
  private var targetWidthDp: Int = 220
  private var targetHeightDp: Int = 300

  init {
    addView(imageView)
  }

  /**
   * Sends an empty uri to PosterBitmapCache.bind as null, and passes both stored sizes through dp
   * first.
   */
  private fun rebind() {
    PosterBitmapCache.bind(
        context,
        imageView,
        null,
        uri.ifEmpty { null },
        dp(context, targetWidthDp),
        dp(context, targetHeightDp))
  }

  fun setUri(nextUri: String) {
    if (uri == nextUri) return
    uri = nextUri
    rebind()
  }

  fun setTargetWidthDp(widthDp: Int) {
    // Clamps to 32..960 before comparing, so 1200 is stored as 960 and a later 1000, also clamped
    // to 960, causes no rebind.
    val coerced = widthDp.coerceIn(32, 960)
    if (targetWidthDp == coerced) return
    targetWidthDp = coerced
    if (uri.isNotEmpty()) rebind()
  }

  fun setTargetHeightDp(heightDp: Int) {
    val coerced = heightDp.coerceIn(32, 640)
    if (targetHeightDp == coerced) return
    targetHeightDp = coerced
    if (uri.isNotEmpty()) rebind()
  }

  /**
   * Matching ignores case, so "Contain" gives FIT_CENTER, and any other string falls back to
   * CENTER_CROP.
   */
  fun setResizeMode(mode: String) {
    imageView.scaleType =
        when (mode.lowercase()) {
          "contain", "fit" -> ImageView.ScaleType.FIT_CENTER
          "stretch" -> ImageView.ScaleType.FIT_XY
          else -> ImageView.ScaleType.CENTER_CROP
        }
  }

  fun setImageOpacity(opacity: Float) {
    // Out-of-range values are clamped: 1.5 becomes 1 and -0.2 becomes 0.
    imageView.alpha = opacity.coerceIn(0f, 1f)
  }
}
