// Stand-in for SoLoader: React Native's native libraries do not exist on the JVM, so there is
// nothing to load.
package com.facebook.soloader

import android.content.Context
import com.facebook.react.soloader.OpenSourceMergedSoMapping

object SoLoader {
  @JvmStatic fun init(context: Context, mapping: OpenSourceMergedSoMapping) {}
}
