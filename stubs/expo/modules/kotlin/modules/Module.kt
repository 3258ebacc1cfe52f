// Stand-in for Expo's module DSL (the JS runtime cannot run here): Module, ModuleDefinition { },
// and the definition data a host reads to call functions, create views and set props. Arguments
// arrive as JSON values; numbers are converted to the declared Kotlin type as Expo's host does.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.util.concurrent.Executors
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventListener?.invoke(this, name, body)
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/** A function JS can call: [invoke] runs it and settles the promise with its result. */
class HostFunction(
  val isAsync: Boolean,
  private val argTypes: Array<KClass<*>>,
  private val body: (Array<Any?>) -> Any?,
) {
  fun invoke(args: List<Any?>, promise: Promise) {
    val takesPromise = argTypes.lastOrNull() == Promise::class
    val jsArgCount = if (takesPromise) argTypes.size - 1 else argTypes.size
    // A missing JS argument becomes null here, whereas Expo rejects a call whose argument count
    // does not match the function.
    val converted = Array(argTypes.size) { i ->
      if (takesPromise && i == jsArgCount) promise else convertArg(args.getOrNull(i), argTypes[i])
    }
    val run = {
      try {
        val result = body(converted)
        if (!takesPromise) promise.resolve(if (result == Unit) null else result)
      } catch (t: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", t.message, t)
      }
    }
    // Expo runs sync functions on the JS thread and async ones on a module queue.
    if (isAsync) asyncQueue.execute(run) else run()
  }

  companion object {
    private val asyncQueue = Executors.newSingleThreadExecutor { r ->
      Thread(r, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true }
    }
  }
}

fun convertArg(value: Any?, type: KClass<*>): Any? {
  // Non-number values pass through unchecked, and numbers for other types pass unchanged; Expo's
  // converters check the declared type and throw on a mismatch.
  if (value !is Number) return value
  return when (type) {
    Int::class -> value.toInt()
    Long::class -> value.toLong()
    Double::class -> value.toDouble()
    Float::class -> value.toFloat()
    else -> value
  }
}

class ViewDefinition(
  val viewClass: KClass<out View>,
  val props: Map<String, (View, Any?) -> Unit>,
) {
  fun createView(context: Context, appContext: AppContext): View =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, HostFunction>,
  val view: ViewDefinition?,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var view: ViewDefinition? = null
  val functions = LinkedHashMap<String, HostFunction>()

  fun Name(name: String) {
    this.name = name
  }

  /** Event names only matter to the JS side; sendEvent delivers any name. */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // Non-generic, so a lambda without parameters is not read as (it) -> R.
  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = HostFunction(false, arrayOf()) { body() }
  }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = HostFunction(false, arrayOf(P0::class)) { a -> body(a[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = HostFunction(false, arrayOf(P0::class, P1::class)) { a -> body(a[0] as P0, a[1] as P1) }
  }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) {
    functions[name] = HostFunction(true, arrayOf()) { body() }
  }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = HostFunction(true, arrayOf(P0::class)) { a -> body(a[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = HostFunction(true, arrayOf(P0::class, P1::class)) { a -> body(a[0] as P0, a[1] as P1) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) {
    functions[name] = HostFunction(true, arrayOf(P0::class, P1::class, P2::class)) { a ->
      body(a[0] as P0, a[1] as P1, a[2] as P2)
    }
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    val builder = ViewDefinitionBuilder<T>().apply(body)
    view = ViewDefinition(viewClass, builder.props)
  }

  fun build() = ModuleDefinitionData(name, functions, view, onCreate, onDestroy)
}

class ViewDefinitionBuilder<T : View> {
  val props = LinkedHashMap<String, (View, Any?) -> Unit>()

  fun Events(vararg names: String) {}

  inline fun <reified P> Prop(name: String, crossinline body: (T, P) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    props[name] = { view, value -> body(view as T, convertArg(value, P::class) as P) }
  }
}
