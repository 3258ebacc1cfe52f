package com.dravinor.michaudplayer.v2

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.dravinor.michaudplayer.v2.focus.ScrollFocusCenterHelper
import com.dravinor.michaudplayer.v2.focus.TvRemoteKeyBridge
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Show system splash (expo-splash-screen).
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means the activity restores no saved view or
    // fragment state after recreation; the React tree is rebuilt from scratch.
    super.onCreate(null)

    // Only mobile flavors (`.mobile` and `.mobile.dev`) get the dark surround color and
    // honour status bar / display cutout / IME insets as root padding. Other builds
    // skip the root inset padding and stay edge-to-edge.
    val isMobileFlavor =
      applicationContext.packageName == "com.dravinor.michaudplayer.mobile" ||
        applicationContext.packageName.endsWith(".mobile.dev")
    if (isMobileFlavor) {
      val content: View = findViewById(android.R.id.content)
      content.setBackgroundColor(Color.parseColor("#0C0B0A"))
      // Pads the root by status/navigation bars, display cutout and keyboard, so content never
      // draws beneath them. The padding tracks the keyboard as it opens and closes.
      ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
        val sys = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout() or
            WindowInsetsCompat.Type.ime()
        )
        v.updatePadding(
          left = sys.left,
          top = sys.top,
          right = sys.right,
          bottom = sys.bottom
        )
        // Returned unconsumed, so descendant views still receive the same insets.
        insets
      }
      // Requests an inset pass now so padding applies on first layout rather than on the next
      // inset change.
      ViewCompat.requestApplyInsets(content)
    }

    // Run scroll-focus centering for every build (mobile and TV). The focused-row
    // recentering is most useful on TV's 10-foot UI but is harmless on mobile too.
    ScrollFocusCenterHelper.attach(this)
  }

  /**
   * TvRemoteKeyBridge is a process-wide object that outlives this activity. Flags left armed would
   * intercept keys in the next activity. Clearing the emitter stops events going to a torn-down
   * React instance.
   */
  override fun onDestroy() {
    ScrollFocusCenterHelper.detach(this)
    TvRemoteKeyBridge.fullscreenZapEnabled = false
    TvRemoteKeyBridge.vodScrubEnabled = false
    TvRemoteKeyBridge.interceptLeftForCategories = false
    TvRemoteKeyBridge.navLeftAction = "none"
    TvRemoteKeyBridge.interceptRightToCloseRail = false
    TvRemoteKeyBridge.railFocused = false
    TvRemoteKeyBridge.railExpanded = false
    TvRemoteKeyBridge.emitter = null
    super.onDestroy()
  }

  /**
   * Lets [TvRemoteKeyBridge] consume remote keys before normal dispatch.
   */
  override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
    // Returning true ends dispatch here, so neither views nor React see the key.
    if (TvRemoteKeyBridge.handleKeyEvent(event)) return true
    return super.dispatchKeyEvent(event)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]: a [DefaultReactActivityDelegate]
   * wrapped in Expo's [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          false,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){}
        )
  }

  /**
   * On API 30 and below, move the task to the back instead of finishing the activity,
   * falling back to the default handling if that fails.
   */
  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back at the root sends the task to the background instead of destroying
    // the activity. The default finish only runs if the move fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
