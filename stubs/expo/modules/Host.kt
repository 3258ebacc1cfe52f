// Stand-in for Expo's app-side wrappers (the JS runtime cannot run here): they hand the app's own
// host and delegate through, and the lifecycle dispatcher has no Expo packages to notify.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
  ReactNativeHost(application) {
  override fun getPackages(): List<ReactPackage> = emptyList()

  override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

  companion object {
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      object : ReactHost {}
  }
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
