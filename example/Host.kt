// The host's part, as React Native + Expo do it on a device: creates the modules named in
// expo-module.config.json with an AppContext, runs OnCreate, calls functions with JSON arguments
// and waits for their promise, mounts native views into the activity and sets their props, and
// hands every module and view event on. The example and the tests drive the app through it.
package example

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.InputEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class HostEvent(val from: String, val name: String, val body: Any?)

class HostModule(val module: Module, val definition: ModuleDefinitionData)

class Host(val activity: Activity) {
  val appContext = AppContext(activity.applicationContext, activity)
  val modules = LinkedHashMap<String, HostModule>()
  val views = LinkedHashMap<String, View>()
  val events = ArrayList<HostEvent>()
  var onEvent: ((HostEvent) -> Unit)? = null

  init {
    appContext.eventListener = { source, name, body ->
      val from = if (source is Module) modules.values.first { it.module === source }.definition.name
      else views.entries.firstOrNull { it.value === source }?.key ?: source.javaClass.simpleName
      val event = HostEvent(from, name, body)
      synchronized(events) { events += event }
      onEvent?.invoke(event)
    }
  }

  /** Creates a module by class name and runs its OnCreate. */
  fun load(className: String): HostModule {
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext = appContext
    val definition = module.definition()
    return HostModule(module, definition).also {
      modules[definition.name] = it
      definition.onCreate?.invoke()
    }
  }

  fun loadConfig(config: File = File("expo-module.config.json")) {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) load(names.getString(i))
  }

  fun destroy() = modules.values.forEach { it.definition.onDestroy?.invoke() }

  /** Calls module.function as JS does; waits (running the main looper) for its promise. */
  fun call(module: String, function: String, vararg args: Any?, timeoutMs: Long = 20_000): Any? {
    val fn = checkNotNull(modules[module]?.definition?.functions?.get(function)) { "no $module.$function" }
    val result = arrayOfNulls<Any?>(2)
    var settled = false
    fn.invoke(args.toList(), object : Promise {
      override fun resolve(value: Any?) = synchronized(result) { result[0] = value; settled = true }
      override fun reject(code: String, message: String?, cause: Throwable?) =
        synchronized(result) { result[1] = cause ?: RuntimeException("$code: $message"); settled = true }
    })
    val start = System.currentTimeMillis()
    var clock = start
    while (!synchronized(result) { settled }) {
      val now = System.currentTimeMillis()
      check(now < start + timeoutMs) { "$module.$function did not settle" }
      // The main looper's clock moves with real time, as a device's does, so delayed tasks fire.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
      clock = now
      Thread.sleep(2)
    }
    (result[1] as Throwable?)?.let { throw it }
    return result[0]
  }

  /**
   * Mounts the module's native view at full size in the activity's content. As React Native does,
   * the view gets a fresh positive tag as its id, which JS passes back as a view tag.
   */
  fun mount(module: String, id: String, props: Map<String, Any?> = emptyMap()): View {
    val definition = checkNotNull(modules[module]?.definition?.view) { "$module has no view" }
    val view = definition.createView(activity, appContext)
    view.id = View.generateViewId()
    views[id] = view
    activity.findViewById<ViewGroup>(android.R.id.content)
      .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    setProps(id, props)
    return view
  }

  fun setProps(id: String, props: Map<String, Any?>) {
    val view = checkNotNull(views[id]) { "no view $id" }
    val definition = modules.values.first { it.definition.view?.viewClass?.isInstance(view) == true }.definition.view!!
    props.forEach { (name, value) -> checkNotNull(definition.props[name]) { "no prop $name" }(view, value) }
    idle()
  }

  /**
   * Sends a key down and up through the window's ViewRootImpl, as the device's input pipeline does:
   * the activity's dispatchKeyEvent sees it first, and unhandled arrows then move focus.
   */
  fun key(name: String) {
    val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
    val root = View::class.java.getMethod("getViewRootImpl").invoke(activity.window.decorView)
    root.javaClass.getMethod("windowFocusChanged", Boolean::class.javaPrimitiveType).invoke(root, true)
    idle()
    val dispatch = root.javaClass.getMethod("dispatchInputEvent", InputEvent::class.java)
    for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
      val now = SystemClock.uptimeMillis()
      dispatch.invoke(root, KeyEvent(now, now, action, code, 0))
      idle()
    }
  }

  fun idle(ms: Long = 0) {
    if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    shadowOf(Looper.getMainLooper()).idle()
  }

  companion object {
    /** JSON value (org.json) to the plain Kotlin values JS arguments arrive as. */
    fun fromJson(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }

    fun toJson(value: Any?): Any? = when (value) {
      is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
      is List<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
      null -> JSONObject.NULL
      else -> JSONObject.wrap(value)
    }
  }
}
