/*
 * Robolectric tests that boot MainActivity or a test host and check the TV app's startup surface,
 * remote-key forwarding to JS, key-repeat throttling, focus checkpoints, back handling and
 * scroll-on-focus. Tests built on startHost drive native modules by name through host.call, read
 * emitted events from host.events and advance the main looper with host.idle. TvRemoteKeyBridge
 * keeps static flags that outlive any one activity, so the key test checks that both destroy paths
 * clear them.
 */
package com.dravinor.michaudplayer.v2

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.dravinor.michaudplayer.v2.focus.TvRemoteKeyBridge
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.startHost

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsWithDarkSurroundInsetPaddingAndFont() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(MainApplication::class.java, activity.application.javaClass)
    val content = activity.findViewById<View>(android.R.id.content)
    // The cast fails the test if the content background is anything but a ColorDrawable of this
    // opaque dark colour.
    assertEquals(0xFF0C0B0A.toInt(), (content.background as ColorDrawable).color)
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
      .build()
    // Expected padding: top 24 comes from the system bars, while bottom is 300, the IME inset, not
    // the bars' 48.
    content.dispatchApplyWindowInsets(insets.toWindowInsets())
    assertEquals(listOf(0, 24, 0, 300), listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))
    assertNotNull(ReactFontManager.getInstance().getTypeface("Onest"))
  }

  @Test
  fun remoteKeysReachJsOnlyWhileArmed() {
    val host = startHost("focus.MichaudTvFocusModule")
    // A lambda, so each call re-reads every onRemoteKey event so far and keeps only each body's
    // "action" value.
    val actions = { host.events.filter { it.name == "onRemoteKey" }.map { (it.body as Map<*, *>)["action"] } }
    host.key("DPAD_DOWN")
    // With no mode armed, a D-pad press is not forwarded to JS.
    assertEquals(emptyList<Any>(), actions())

    // In zap mode UP yields zap_prev and CHANNEL_UP yields zap_next; in scrub mode LEFT and RIGHT
    // yield scrub_back_1 and scrub_fwd_1.
    host.call("MichaudTvFocus", "setFullscreenZapMode", true)
    host.key("DPAD_UP"); host.key("CHANNEL_UP")
    host.call("MichaudTvFocus", "setFullscreenZapMode", false)
    host.call("MichaudTvFocus", "setVodScrubMode", true)
    host.key("DPAD_LEFT"); host.key("DPAD_RIGHT")
    host.call("MichaudTvFocus", "setVodScrubMode", false)
    // The left intercept is one-shot: the second LEFT navigates normally.
    host.call("MichaudTvFocus", "setInterceptLeftForCategories", true)
    host.key("DPAD_LEFT"); host.key("DPAD_LEFT")
    // With the nav-left action set to "open_rail", LEFT yields left_open_rail; after
    // setRailState(true, false) the next LEFT yields left_expand_rail instead.
    host.call("MichaudTvFocus", "setNavLeftAction", "open_rail")
    host.key("DPAD_LEFT")
    host.call("MichaudTvFocus", "setRailState", true, false)
    host.key("DPAD_LEFT")
    host.call("MichaudTvFocus", "setRailState", false, false)
    host.call("MichaudTvFocus", "setInterceptRightToCloseRail", true)
    // Two RIGHT presses produce a single right_close_rail in the expected list.
    host.key("DPAD_RIGHT"); host.key("DPAD_RIGHT")
    assertEquals(
      listOf("zap_prev", "zap_next", "scrub_back_1", "scrub_fwd_1", "left_restore_categories", "left_open_rail",
        "left_expand_rail", "right_close_rail"),
      actions(),
    )

    host.call("MichaudTvFocus", "setFullscreenZapMode", true)
    host.call("MichaudTvFocus", "setVodScrubMode", true)
    host.call("MichaudTvFocus", "setRailState", true, true)
    // Destroying a separate MainActivity clears the bridge flags and its emitter, even though they
    // were armed through the host.
    Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
    assertFalse(TvRemoteKeyBridge.fullscreenZapEnabled || TvRemoteKeyBridge.vodScrubEnabled || TvRemoteKeyBridge.railFocused)
    assertEquals(null, TvRemoteKeyBridge.emitter)

    // The module's OnDestroy resets every flag too, the rail's included.
    host.call("MichaudTvFocus", "setRailState", true, true)
    host.call("MichaudTvFocus", "setVodScrubMode", true)
    host.destroy()
    assertFalse(TvRemoteKeyBridge.railFocused || TvRemoteKeyBridge.railExpanded || TvRemoteKeyBridge.vodScrubEnabled)
  }

  @Test
  fun heldNavKeysAreThrottled() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val now = android.os.SystemClock.uptimeMillis()
    fun repeat(rep: Int, at: Long) = activity.dispatchKeyEvent(
      android.view.KeyEvent(at, at, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN, rep))
    // The first repeat (count 1) passes through unconsumed, so dispatchKeyEvent returns false.
    assertFalse(repeat(1, now))
    // A second repeat within 72 ms, and a stale queued repeat, are both consumed.
    assertTrue(repeat(2, now))
    assertTrue(repeat(3, now - 500))
  }

  @Test
  fun focusCheckpointsAndFocusView() {
    val host = startHost("focus.MichaudTvFocusModule")
    // No checkpoint has been saved yet, so the getter returns null.
    assertEquals(null, host.call("MichaudTvFocus", "getLastFocusCheckpoint"))
    host.call("MichaudTvFocus", "saveFocusCheckpoint", "guide:row-7")
    assertEquals("guide:row-7", host.call("MichaudTvFocus", "getLastFocusCheckpoint"))

    // JS passes the mounted view's tag, its Android view id.
    host.load("com.dravinor.michaudplayer.v2.list.MichaudTvCachedImageModule")
    val target = host.mount("MichaudTvCachedImage", "poster")
    assertFalse(target.isFocused)
    // The id is sent as a Double, the form a JS number arrives in.
    host.call("MichaudTvFocus", "focusView", target.id.toDouble())
    // Focus only lands after the main looper runs, so it is applied asynchronously.
    host.idle()
    assertTrue(target.isFocused)
  }

  @Test
  fun backAtRootFinishesTheActivity() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Pressing back at the root finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun focusNearTheBottomEdgeScrollsTheScrollViewToCentre() {
    val host = startHost()
    val rows = LinearLayout(host.activity).apply { orientation = LinearLayout.VERTICAL }
    // Twenty focusable 100 px rows make 2000 px of content inside an 800 px ScrollView.
    val items = (0 until 20).map { View(host.activity).apply { isFocusable = true; rows.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, 100) } }
    val scroll = ScrollView(host.activity).apply { addView(rows) }
    host.activity.findViewById<ViewGroup>(android.R.id.content).addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, 800)
    host.idle()
    items[0].requestFocus()
    host.idle(500)
    scroll.computeScroll()
    // Focusing the first row needs no scrolling.
    assertEquals(0, scroll.scrollY)
    // Row 7 spans 700..800, touching the viewport's bottom edge.
    items[7].requestFocus()
    host.idle(1000)
    // Robolectric draws no frames: computeScroll takes the smooth scroll to where it ends.
    scroll.computeScroll()
    // Row 7 (700..800) is centred in the 800 px viewport: 700 - (800 - 100) / 2.
    assertEquals(350, scroll.scrollY)
  }
}
