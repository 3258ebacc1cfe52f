// Stand-in for expo-splash-screen: there is no JS bundle to wait for, so no splash is held.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
