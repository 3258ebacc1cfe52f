package com.dravinor.michaudplayer.v2

import android.graphics.drawable.ColorDrawable
import android.view.View
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsWithDarkSurroundAndFont() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(MainApplication::class.java, activity.application.javaClass)
    val content = activity.findViewById<View>(android.R.id.content)
    assertEquals(0xFF0C0B0A.toInt(), (content.background as ColorDrawable).color)
    assertNotNull(ReactFontManager.getInstance().getTypeface("Onest"))
  }
}
