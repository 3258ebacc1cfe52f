/*
 * Builds the React Native host for the app process and passes process lifecycle events to Expo
 * modules. A DefaultReactNativeHost, wrapped by Expo's ReactNativeHostWrapper, supplies the
 * autolinked packages, the JS entry module and the engine flags. The reactHost getter builds on
 * that same host. onCreate registers the custom font, initialises SoLoader and then notifies Expo.
 */
package com.dravinor.michaudplayer.v2

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            // Developer support is off in every build type.
            override fun getUseDeveloperSupport(): Boolean = false

            // The old architecture runs with the Hermes engine.
            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
          })

  /**
   * The getter calls createReactHost on every read, passing reactNativeHost, so both hosts share
   * its packages and settings.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Register the custom font at runtime.
    ReactFontManager.getInstance().addCustomFont(this, "Onest", R.font.onest)
    // SoLoader is initialised before Expo modules are told the application was created.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo modules get the new configuration only after the framework has handled it.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
