// Stand-in for Expo's AppContext and Promise (the JS runtime cannot run here). The host that
// creates modules and views sets the contexts and receives every event through eventListener.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context?, var currentActivity: Activity?) {
  /** Called with (module or view, event name, body) for every event sent to JS. */
  var eventListener: ((Any, String, Any?) -> Unit)? = null
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
