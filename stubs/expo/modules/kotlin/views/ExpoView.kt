// Stand-in for Expo's ExpoView: a LinearLayout that keeps its AppContext.
// Here views sit in a plain Android hierarchy, so Android lays them out either way.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout: Boolean = false
}
