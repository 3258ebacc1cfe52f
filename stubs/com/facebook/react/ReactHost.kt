// Stand-in for React Native's host types (ReactHost, ReactApplication, ReactNativeHost,
// ReactPackage, PackageList): the JS runtime cannot run here, so they only carry what the app sets.
package com.facebook.react

import android.app.Application

interface ReactHost

interface ReactPackage

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

abstract class ReactNativeHost(application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>

  protected open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean
}

/** Autolinking's generated package list; no React packages exist without the JS runtime. */
class PackageList(host: ReactNativeHost) {
  val packages: List<ReactPackage> = emptyList()
}
