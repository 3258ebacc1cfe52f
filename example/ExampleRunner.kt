// The example: starts the app under Robolectric and plays a call script (JSON lines) through the
// Host, printing one JSON object per line. Run by the README's command.
package example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.dravinor.michaudplayer.v2.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleSession {
  @Test
  fun run() {
    Security.addProvider(AndroidKeyStoreProvider())
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = Host(activity)
    host.onEvent = { e -> out("event" to e.name, "from" to e.from, "body" to e.body) }
    host.loadConfig()
    for (line in File(System.getProperty("example.script")).readLines().filter { it.isNotBlank() }) {
      val step = JSONObject(line)
      when {
        step.has("call") -> {
          val (module, function) = step.getString("call").split('.', limit = 2)
          val args = Host.fromJson(step.optJSONArray("args")) as List<*>? ?: emptyList<Any?>()
          val result = runCatching { host.call(module, function, *args.toTypedArray()) }
          out("call" to step.getString("call"), "result" to result.getOrNull(), "error" to result.exceptionOrNull()?.message)
        }
        step.has("view") -> {
          val view = host.mount(step.getString("view"), step.getString("id"), mapOf(step.optJSONObject("props")))
          out("mounted" to step.getString("id"), "tag" to view.id)
        }
        step.has("props") -> host.setProps(step.getString("id"), mapOf(step.getJSONObject("props")))
        step.has("key") -> host.key(step.getString("key"))
        step.has("idle") -> host.idle(step.getLong("idle"))
        step.has("screenshot") -> {
          val root = activity.window.decorView
          val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
          root.draw(Canvas(bitmap))
          File(step.getString("screenshot")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
          out("screenshot" to step.getString("screenshot"))
        }
      }
      org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle()
    }
    host.destroy()
  }

  @Suppress("UNCHECKED_CAST")
  private fun mapOf(json: JSONObject?) = (Host.fromJson(json) ?: emptyMap<String, Any?>()) as Map<String, Any?>

  private fun out(vararg pairs: Pair<String, Any?>) =
    println(Host.toJson(pairs.filter { it.second != null }.toMap()))
}

fun main() {
  val result = JUnitCore.runClasses(ExampleSession::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
