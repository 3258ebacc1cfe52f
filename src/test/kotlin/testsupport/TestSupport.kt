package testsupport

import com.dravinor.michaudplayer.v2.MainActivity
import example.Host
import org.robolectric.Robolectric
import stubs.keystore.AndroidKeyStoreProvider
import stubs.provider.ProviderServer
import java.io.File
import java.nio.file.Files
import java.security.Security

/**
 * Starts the app as the device does (MainApplication + MainActivity), installs the keystore
 * stand-in, and creates the named modules (simple class names under com.dravinor.michaudplayer.v2,
 * e.g. "focus.MichaudTvFocusModule") through the example's Host. Use host.call / mount / setProps /
 * key / idle and host.events.
 */
fun startHost(vararg modules: String, keystore: Boolean = true): Host {
  if (keystore && Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
  if (!keystore) Security.removeProvider("AndroidKeyStore")
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  return Host(activity).apply { modules.forEach { load("com.dravinor.michaudplayer.v2.$it") } }
}

/** Serves a fresh temporary folder through the provider stand-in on 127.0.0.1; write files into [root]. */
class Provider : AutoCloseable {
  val root: File = Files.createTempDirectory("provider").toFile()
  private val server = ProviderServer(root).start()
  val url: String get() = server.baseUrl

  fun file(name: String, content: String) = File(root, name).apply { parentFile.mkdirs(); writeText(content) }

  override fun close() {
    server.stop()
    root.deleteRecursively()
  }
}
