package com.dravinor.michaudplayer.v2.updater

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.res.android.ApkAssetsCache
import testsupport.Provider
import testsupport.startHost
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest

private const val PKG = "com.dravinor.michaudplayer.mobile"
private const val M = "MichaudTvUpdater"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApkSignatureVerifier::class, ShadowRealSigningInfo::class])
class UpdaterModuleTest {
  private lateinit var host: Host
  private val app get() = host.appContext.reactContext!!
  private val pm get() = shadowOf(app.packageManager)
  /**
   * This is the one path the module caches to, which the FileProvider URIs below also name. Its
   * folder is expected to be empty after any rejected or cancelled download.
   */
  private val cached get() = File(app.cacheDir, "updates/lumen-v2-update.apk")

  @Before
  fun setUp() {
    host = startHost("updater.MichaudTvUpdaterModule")
    forgetCaches()
    // Without this, download calls stop at the permission_required result, as
    // asksForInstallPermissionFirst shows.
    pm.setCanRequestPackageInstalls(true)
    // The installed app is signed with the key that signs the test update APKs.
    val ks = KeyStore.getInstance("PKCS12").apply { apk("a", "jks").inputStream().use { load(it, "android".toCharArray()) } }
    pm.getInternalMutablePackageInfo(PKG).signingInfo =
      SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ks.getCertificate("k").encoded))) }
  }

  /**
   * Paths are relative to the working directory, so the tests expect the APKs to be built under
   * target/test-apks already.
   */
  private fun apk(name: String, ext: String = "apk") = File("target/test-apks/$name.$ext")
  /**
   * Lowercase hex with two digits per byte gives 64 characters for a digest, the form the module
   * accepts as a checksum.
   */
  private fun sha(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
  /**
   * The cast suits functions that answer with a map; openInstallPermissionSettings and
   * cancelDownload answer with a Boolean and go through host.call directly.
   */
  private fun call(fn: String, vararg args: Any?) = host.call(M, fn, *args) as Map<*, *>
  private fun statuses() = host.events.map { (it.body as Map<*, *>)["status"] }
  /**
   * Pops the next started intent, so each activity is seen once and null means nothing further was
   * started.
   */
  private fun started() = shadowOf(host.activity).nextStartedActivity

  // Robolectric keeps a parsed archive by its path, and FileProvider the roots of the first test's
  // cacheDir: both are dropped so each case reads its own file under this test's folders.
  private fun forgetCaches() {
    (ApkAssetsCache::class.java.getDeclaredField("cachedApkAssetsPtrs").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
      .keys.removeIf { "$it".contains("/cache/updates/") }
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  private fun download(p: Provider, f: File, sha: String = sha(f)): Map<*, *> {
    // Every download rewrites the same cached path, so the archive cache is dropped first and a
    // parse of an earlier APK is not reused.
    forgetCaches()
    // The provider always serves the file as u.apk, overwriting the previous case's file.
    f.copyTo(File(p.root, "u.apk"), overwrite = true)
    return call("downloadAndInstallApk", p.url + "/u.apk", sha)
  }

  @Test
  fun reportsInstalledVersionAndChannel() {
    assertEquals(
      mapOf("packageName" to PKG, "versionName" to "2.0.2", "versionCode" to 11L, "distributionChannel" to "direct",
        "directUpdatesSupported" to true, "canRequestPackageInstalls" to true),
      call("getInstalledVersion"),
    )
    // With Play as the installer, the module reports channel play and turns off both direct
    // updates and the install-permission flag, although setUp allowed install requests.
    pm.setInstallSourceInfo(PKG, "com.android.vending", "com.android.vending")
    val play = call("getInstalledVersion")
    assertEquals(listOf("play", false, false), listOf(play["distributionChannel"], play["directUpdatesSupported"], play["canRequestPackageInstalls"]))
  }

  @Test
  fun opensAppScopedInstallPermissionSettings() {
    assertEquals(true, host.call(M, "openInstallPermissionSettings"))
    val intent = started()
    assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:$PKG"), listOf(intent.action, intent.dataString))
    pm.setInstallSourceInfo(PKG, "com.android.vending", "com.android.vending")
    // Play installs get false and no settings screen, which the null from started() confirms.
    assertEquals(false, host.call(M, "openInstallPermissionSettings"))
    assertNull(started())
  }

  @Test
  fun downloadsVerifiesAndLaunchesInstaller() = Provider().use { p ->
    val result = download(p, apk("update"))
    assertEquals(listOf("installer_launched", sha(apk("update"))), listOf(result["status"], result["sha256"]))
    assertArrayEquals(apk("update").readBytes(), cached.readBytes())
    // distinct() folds repeated progress events, so only the order downloading, verifying,
    // installing is checked.
    assertEquals(listOf("downloading", "verifying", "installing"), statuses().distinct())
    val intent = started()
    assertEquals(
      listOf(Intent.ACTION_VIEW, "content://$PKG.updater.fileprovider/updates/lumen-v2-update.apk", "application/vnd.android.package-archive"),
      listOf(intent.action, intent.dataString, intent.type),
    )
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  @Test
  fun installsCachedApkAfterItsChecks() {
    assertEquals("No verified update package is cached. Please download again.", call("installDownloadedApk", null)["message"])
    apk("update").copyTo(cached)
    // A checksum mismatch on the cached file deletes it, so the next call must copy it in again.
    assertEquals("Cached APK SHA-256 checksum mismatch.", call("installDownloadedApk", sha(apk("same")))["message"])
    assertFalse(cached.exists())
    apk("update").copyTo(cached)
    assertEquals("installer_launched", call("installDownloadedApk", sha(apk("update")))["status"])
    assertEquals("content://$PKG.updater.fileprovider/updates/lumen-v2-update.apk", started().dataString)
  }

  @Test
  fun requiresHttpsUnlessLoopbackWithValidChecksum() = Provider().use { p ->
    val local = p.url + "/u.apk"
    // A non-loopback http URL is refused even with a valid checksum.
    assertEquals("Update URL must use HTTPS.", call("downloadAndInstallApk", "http://updates.invalid/u.apk", sha(apk("update")))["message"])
    // Loopback http without a checksum is refused, and a malformed checksum such as abc fails its
    // own check; none of these three calls sends an event.
    assertEquals("Update URL must use HTTPS.", call("downloadAndInstallApk", local, null)["message"])
    assertEquals("Update manifest has an invalid SHA-256 checksum.", call("downloadAndInstallApk", local, "abc")["message"])
    assertEquals(emptyList<Any>(), statuses())
  }

  @Test
  fun refusesRedirectToPlainHttpAndErrorStatus() = Provider().use { p ->
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // Every request gets a bodiless 302 to a plain http, non-loopback address, so only a check
      // of the redirect target can give the expected message.
      createContext("/") { it.responseHeaders.add("Location", "http://updates.invalid/u.apk"); it.sendResponseHeaders(302, -1); it.close() }
      start()
    }
    val sha = sha(apk("update"))
    try {
      // The starting URL is loopback http with a valid checksum, which is allowed, so the failure
      // comes from the redirect.
      assertEquals("Update redirect must use HTTPS.", call("downloadAndInstallApk", "http://127.0.0.1:${server.address.port}/u.apk", sha)["message"])
    } finally {
      server.stop(0)
    }
    assertEquals("Download failed with HTTP 404.", call("downloadAndInstallApk", p.url + "/missing.apk", sha)["message"])
  }

  @Test
  fun asksForInstallPermissionFirst() {
    pm.setCanRequestPackageInstalls(false)
    // The permission check comes first here: the invalid host and the null checksum never get
    // checked.
    val result = call("downloadAndInstallApk", "https://updates.invalid/u.apk", null)
    assertEquals(listOf("permission_required", true), listOf(result["status"], result["needsPermission"]))
    // The message names the app as the settings page lists it: by its label.
    val label = host.activity.applicationInfo.loadLabel(host.activity.packageManager)
    assertEquals("Enable 'Install unknown apps' for $label, then try again.", result["message"])
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
    // installDownloadedApk hits the same check first, even with nothing cached, and the two calls
    // give exactly two events.
    assertEquals(result["message"], call("installDownloadedApk", null)["message"])
    assertEquals(listOf("permission_required", "permission_required"), statuses())
  }

  @Test
  fun rejectsBadArchives() = Provider().use { p ->
    val text = File(p.root, "text.bin").apply { writeText("x".repeat(70_000)) }
    listOf(
      Triple(apk("update"), sha(apk("same")), "Downloaded APK SHA-256 checksum mismatch."),
      Triple(text, sha(text), "Downloaded file is not a valid APK archive."),
      Triple(apk("same"), sha(apk("same")), "Downloaded APK version (11) is not newer than installed (11)."),
      Triple(apk("other-package"), sha(apk("other-package")), "Downloaded APK package (com.dravinor.other) does not match $PKG."),
      Triple(apk("other-signer"), sha(apk("other-signer")), "Downloaded APK signing certificate does not match the installed application."),
    ).forEach { (f, sha, message) ->
      assertEquals(message, download(p, f, sha)["message"])
      // Every rejection must leave the updates folder empty; the non-null list() also needs the
      // folder to exist.
      assertEquals(emptyList<String>(), cached.parentFile!!.list()!!.toList())
    }
    assertNull(started())
  }

  @Test
  fun cancelsMidDownload() = Provider().use { p ->
    assertEquals(false, host.call(M, "cancelDownload"))
    var cancelled: Any? = null
    // Cancels once, on the first progress event that has bytes read; the cast needs
    // bytesDownloaded to arrive as a Double.
    host.onEvent = { e -> if (cancelled == null && (e.body as Map<*, *>)["bytesDownloaded"] as Double > 0) cancelled = host.call(M, "cancelDownload") }
    assertEquals("cancelled", download(p, apk("update"))["status"])
    // The mid-download cancel answered true, and the last event reports cancelled.
    assertEquals(listOf(true, "cancelled"), listOf(cancelled, statuses().last()))
    assertEquals(emptyList<String>(), cached.parentFile!!.list()!!.toList())
  }
}
