// Stand-in for Expo's view event dispatchers: a property delegate whose property name is the
// event name; invoking it sends the body through the view's AppContext.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback(thisRef, property.name)
}

class ViewEventCallback(private val view: ExpoView, private val name: String) {
  operator fun invoke(body: Map<String, Any?>) {
    view.appContext.eventListener?.invoke(view, name, body)
  }
}
