// Stand-in for an IPTV provider's servers (Xtream player_api.php, M3U, XMLTV, images, APKs): a
// JDK HttpServer on 127.0.0.1 that serves one folder. Static files are served as they are;
// player_api.php answers action=X with the folder's X.json, and with account.json when no action
// is given. Run: java -cp <classpath> stubs.provider.ProviderServerKt FOLDER [PORT]
package stubs.provider

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ProviderServer(private val root: File, port: Int = 0) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  init {
    server.createContext("/") { exchange ->
      val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").trimStart('/')
      val query = exchange.requestURI.rawQuery.orEmpty().split('&').mapNotNull {
        val kv = it.split('=', limit = 2)
        if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
      }.toMap()
      val file = when {
        path.endsWith("player_api.php") -> File(root, (query["action"] ?: "account") + ".json")
        else -> File(root, path)
      }
      val inside = file.canonicalPath.startsWith(root.canonicalPath + File.separator)
      if (!inside || !file.isFile) {
        exchange.sendResponseHeaders(404, -1)
      } else {
        val type = when (file.extension) {
          "json" -> "application/json"
          "xml" -> "text/xml"
          "m3u", "m3u8" -> "audio/x-mpegurl"
          "png" -> "image/png"
          "jpg", "jpeg" -> "image/jpeg"
          "apk" -> "application/vnd.android.package-archive"
          "gz" -> "application/gzip"
          else -> "application/octet-stream"
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
      }
      exchange.close()
    }
  }

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
  val server = ProviderServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0).start()
  println("serving ${File(args[0]).absolutePath} at ${server.baseUrl}")
}
