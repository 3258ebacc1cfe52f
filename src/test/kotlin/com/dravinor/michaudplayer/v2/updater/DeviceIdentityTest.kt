/*
 * Tests the device identity module through a test host: creating, reloading, replacing and
 * adopting a MAC and key pair; reading v1 storage from shared preferences and WebView
 * localStorage; storing secrets with and without the keystore; refusing bad input; and
 * quarantining or repairing damaged files. Most assertions read the module's results or the JSON
 * envelopes it writes under identity/ and secure_secrets/ in the files directory. The
 * LoadedWebView shadow records the WebView that loads a page, so the test can answer its
 * evaluateJavascript call by hand.
 */
package com.dravinor.michaudplayer.v2.updater

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import example.Host
import expo.modules.kotlin.Promise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import testsupport.startHost
import java.io.File

/** Remembers the WebView that last loaded a page, whose page then loads as on a device. */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
  @Implementation
  override fun loadUrl(url: String) {
    // Recorded before the page callbacks run so that the polling loop in readLocalStorage finds
    // this WebView; those callbacks let the module carry on as it would after a real page load.
    last = this
    performSuccessfulPageLoadClientCallbacks()
    super.loadUrl(url)
  }

  companion object {
    @Volatile var last: ShadowWebView? = null
  }
}

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
  private fun Host.id(fn: String, vararg args: Any?) = call("MichaudDeviceIdentity", fn, *args)

  @Suppress("UNCHECKED_CAST")
  private fun Host.map(fn: String, vararg args: Any?) = id(fn, *args) as Map<String, Any?>

  private fun identity() = startHost("updater.MichaudDeviceIdentityModule")

  private fun Host.file(name: String) = File(activity.filesDir, name)

  private fun Host.envelope(name: String) = JSONObject(file(name).readText())

  /**
   * Base64-encodes the payload without line breaks into the envelope's payload field, changing the
   * envelope in place, and then replaces the whole file.
   */
  private fun Host.writePayload(name: String, envelope: JSONObject, payload: ByteArray) =
    file(name).writeText(envelope.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP)).toString())

  /**
   * Calls readV1LegacyStorage and, once its page has loaded, answers evaluateJavascript with
   * [answer] (what Chromium would return).
   */
  @Suppress("UNCHECKED_CAST")
  private fun Host.readLocalStorage(answer: String): Map<String, Any?> {
    // Cleared so that a WebView left from an earlier call is not taken as this call's WebView.
    LoadedWebView.last = null
    var result: Any? = null
    // Invokes the function directly with a hand-made Promise instead of using host.call, so the
    // test can supply the JavaScript answer before reading the result; any rejection fails the
    // test.
    modules["MichaudDeviceIdentity"]!!.definition.functions["readV1LegacyStorage"]!!.invoke(listOf(), object : Promise {
      override fun resolve(value: Any?) { result = value }
      override fun reject(code: String, message: String?, cause: Throwable?) = throw AssertionError(message)
    })
    // Polls for up to 10 s of wall-clock time, idling the main looper every 2 ms until a WebView
    // has loaded a page.
    val deadline = System.currentTimeMillis() + 10_000
    while (LoadedWebView.last == null) {
      check(System.currentTimeMillis() < deadline) { "no WebView" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(2)
    }
    val webView = LoadedWebView.last!!
    // Gives the module 1.2 s of host time after the page loads to issue its script, which must
    // mention the ibo_device_mac key.
    idle(1200)
    assertTrue(webView.lastEvaluatedJavascript.contains("ibo_device_mac"))
    webView.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    // If the callback did not resolve the promise, result is still null and the cast throws, which
    // fails the test.
    return result as Map<String, Any?>
  }

  @Test
  fun identityIsCreatedOnceReloadedAndReplaced() {
    val host = identity()
    assertEquals(mapOf("exists" to false, "v1Adopted" to false), host.id("hasPersistedIdentity"))
    val created = host.map("getOrCreateIdentity")
    assertEquals(true, created["createdOnThisLaunch"])
    assertEquals("android-keystore-aes256-gcm", created["storageProtection"])
    val mac = created["mac"] as String
    // Reads the first octet as hex and keeps its two low bits: for example 0x02 gives 2 and
    // passes, while 0x03 gives 3 and fails.
    assertEquals(2, mac.substring(0, 2).toInt(16) and 3) // locally administered, unicast
    assertTrue((created["key"] as String).matches(Regex("\\d{6}")))
    val again = host.map("getOrCreateIdentity")
    assertEquals(false, again["createdOnThisLaunch"])
    // Apart from the creation flag, the reloaded identity must equal the first one, including
    // createdAt.
    assertEquals(created - "createdOnThisLaunch", again - "createdOnThisLaunch")
    assertEquals(true, host.envelope("identity/device_identity_v2.enc").getBoolean("encrypted"))

    // The input is padded with spaces and in lower case: the stored MAC comes back trimmed and
    // upper-cased, a four-digit key is accepted, and createdAt is kept from the original.
    val replaced = host.map("replaceIdentity", " aa:bb:cc:dd:ee:02 ", " 4321 ")
    assertEquals(listOf("AA:BB:CC:DD:EE:02", "4321", created["createdAt"]), listOf(replaced["mac"], replaced["key"], replaced["createdAt"]))
    assertEquals("AA:BB:CC:DD:EE:02", host.map("getOrCreateIdentity")["mac"])
    // After the replacement, v1Adopted is reported as true.
    assertEquals(mapOf("exists" to true, "v1Adopted" to true), host.id("hasPersistedIdentity"))
  }

  @Test
  fun legacyAndV1IdentitiesAreAdoptedOnce() {
    val host = identity()
    assertEquals("AA:00:00:00:00:01", host.map("adoptLegacyIdentity", "aa:00:00:00:00:01", "1111")["mac"])
    // The first legacy adoption wins: a second one with another MAC returns the stored value
    // unchanged.
    assertEquals("AA:00:00:00:00:01", host.map("adoptLegacyIdentity", "AA:00:00:00:00:02", "2222")["mac"])
    val earlier = host.file("identity/device_identity_v2.enc").readText()

    // A v1 migration adoption overrides the earlier legacy adoption, after copying both the
    // primary and the backup file into a backups/pre-v1-adopt- directory.
    val v1 = host.map("adoptV1MigrationIdentity", "AA:00:00:00:00:03", "3333")
    assertEquals(listOf("AA:00:00:00:00:03", "3333"), listOf(v1["mac"], v1["key"]))
    val backups = host.file("identity/backups").listFiles()!!.single { it.name.startsWith("pre-v1-adopt-") }
    assertEquals(earlier, File(backups, "device_identity_v2.enc").readText())
    assertTrue(File(backups, "device_identity_v2.bak.enc").exists())
    assertEquals(true, host.map("hasPersistedIdentity")["v1Adopted"])
    // Once v1 has been adopted, later adoptions of either kind keep the ...:03 identity.
    assertEquals("AA:00:00:00:00:03", host.map("adoptV1MigrationIdentity", "AA:00:00:00:00:04", "4444")["mac"])
    assertEquals("AA:00:00:00:00:03", host.map("adoptLegacyIdentity", "AA:00:00:00:00:05", "5555")["mac"])
  }

  @Test
  @Config(shadows = [LoadedWebView::class])
  fun v1StorageIsReadFromPrefsAndWebViewLocalStorage() {
    val host = identity()
    host.activity.getSharedPreferences("michaud_device_identity", Context.MODE_PRIVATE).edit()
      .putString("legacy_mac", "AA:00:00:00:00:01").putString("legacy_key", " ").commit()
    val prefs = mapOf("legacyMac" to "AA:00:00:00:00:01")
    val webViewDir = File(host.activity.dataDir, "app_webview")
    webViewDir.deleteRecursively()
    // With no app_webview directory the status is no_webview_dir; an empty leveldb directory gives
    // no_local_storage.
    val none = host.map("readV1LegacyStorage")
    assertEquals(listOf("no_webview_dir", prefs), listOf(none["webViewReadStatus"], none["sharedPrefs"]))
    val leveldb = File(webViewDir, "Default/Local Storage/leveldb").apply { mkdirs() }
    assertEquals("no_local_storage", host.map("readV1LegacyStorage")["webViewReadStatus"])

    // A CURRENT file in the Default profile's leveldb directory is enough for the module to count
    // localStorage as present and start a WebView read.
    File(leveldb, "CURRENT").writeText("MANIFEST-000001\n")
    // JSONObject.quote wraps the JSON text in a string literal, the form evaluateJavascript
    // returns for a string. The ibo_settings value must come back as its raw JSON text, with the
    // escaped backslash kept, and not parsed further.
    val read = host.readLocalStorage(JSONObject.quote("""{"ibo_device_mac":"AA:00:00:00:00:02","ibo_settings":"{\"a\":\"b\\\\c\"}"}"""))
    assertEquals(listOf("ok", prefs), listOf(read["webViewReadStatus"], read["sharedPrefs"]))
    assertEquals(mapOf("ibo_device_mac" to "AA:00:00:00:00:02", "ibo_settings" to """{"a":"b\\c"}"""), read["localStorage"])
  }

  @Test
  @Config(shadows = [LoadedWebView::class])
  fun webViewReadReportsParseError() {
    val host = identity()
    // A zero-byte log file under a leveldb directory without the Default profile folder still
    // starts a read; answering with null gives parse_error.
    File(host.activity.dataDir, "app_webview/Local Storage/leveldb").apply { mkdirs() }.resolve("000003.log").writeText("")
    assertEquals("parse_error", host.readLocalStorage("null")["webViewReadStatus"])
  }

  @Test
  fun webViewReadTimesOutThroughTheHostWithPrefsRead() {
    val host = identity()
    host.activity.getSharedPreferences("michaud_device_identity", Context.MODE_PRIVATE).edit().putString("legacy_key", "1234").commit()
    File(host.activity.dataDir, "app_webview/Local Storage/leveldb").apply { mkdirs() }.resolve("000003.log").writeText("")
    // Robolectric's WebView loads no page; Host.call moves the looper's clock until the 6.5 s timeout.
    val timedOut = host.map("readV1LegacyStorage")
    // Shared preferences are read even when the WebView read times out, and localStorage then
    // comes back empty.
    assertEquals(listOf("timeout", mapOf("legacyKey" to "1234"), emptyMap<String, String>()),
      listOf(timedOut["webViewReadStatus"], timedOut["sharedPrefs"], timedOut["localStorage"]))
  }

  @Test
  fun keystoreSecretsAreStoredEncrypted() {
    val host = identity()
    assertEquals(true, host.id("isKeystoreAvailable"))
    assertEquals(true, host.id("setKeystoreSecretStrict", "token", "s3cret"))
    assertEquals("s3cret", host.id("getKeystoreSecretStrict", "token"))
    val file = host.file("secure_secrets").listFiles()!!.single()
    assertEquals(true, JSONObject(file.readText()).getBoolean("encrypted"))
    // Checks that the stored file does not contain the plain secret in Base64 form.
    assertFalse(file.readText().contains(Base64.encodeToString("s3cret".toByteArray(), Base64.NO_WRAP)))
    assertEquals(true, host.id("deleteKeystoreSecretStrict", "token"))
    assertNull(host.id("getKeystoreSecretStrict", "token"))
    // Deleting a secret that is already gone still reports success.
    assertEquals(true, host.id("deleteKeystoreSecretStrict", "token"))
  }

  @Test
  fun secureSecretsAreStoredEncrypted() {
    val host = identity()
    assertEquals(true, host.id("setSecureSecret", "pin", "0000"))
    assertEquals("0000", host.id("getSecureSecret", "pin"))
    assertEquals(true, JSONObject(host.file("secure_secrets").listFiles()!!.single().readText()).getBoolean("encrypted"))
    assertEquals(true, host.id("deleteSecureSecret", "pin"))
    assertNull(host.id("getSecureSecret", "pin"))
  }

  @Test
  fun invalidMacKeyAndBlankNamesAreRefused() {
    val host = identity()
    // Each pair is refused: an all-zero MAC, an all-FF MAC, a MAC with only five octets, a
    // three-digit key and a key containing a letter.
    val bad = listOf("00:00:00:00:00:00" to "1234", "FF:FF:FF:FF:FF:FF" to "1234", "AA:BB:CC:DD:EE" to "1234",
      "AA:BB:CC:DD:EE:01" to "123", "AA:BB:CC:DD:EE:01" to "12a4")
    for ((mac, key) in bad) {
      for (fn in listOf("replaceIdentity", "adoptLegacyIdentity", "adoptV1MigrationIdentity")) {
        assertEquals("$fn $mac $key", false, host.map(fn, mac, key)["ok"])
      }
    }
    // No refused call may create the identity directory.
    assertFalse(host.file("identity").exists())
    // Blank names are refused: setters return false, getters return null and deletes return false.
    for (fn in listOf("setKeystoreSecretStrict", "setSecureSecret")) assertEquals(false, host.id(fn, " ", "v"))
    for (fn in listOf("getKeystoreSecretStrict", "getSecureSecret")) assertNull(host.id(fn, ""))
    for (fn in listOf("deleteKeystoreSecretStrict", "deleteSecureSecret")) assertEquals(false, host.id(fn, ""))
  }

  @Test
  fun tamperedOrMismatchingFilesAreRefusedAndQuarantined() {
    val host = identity()
    val mac = host.map("getOrCreateIdentity")["mac"]
    val primary = host.envelope("identity/device_identity_v2.enc")
    val payload = Base64.decode(primary.getString("payload"), Base64.DEFAULT)
    // Changes one byte of the primary file's decoded payload so that reading it fails.
    payload[payload.size - 1] = (payload.last() + 1).toByte()
    host.writePayload("identity/device_identity_v2.enc", primary, payload)
    val tampered = host.file("identity/device_identity_v2.enc").readText()
    // The backup is an unencrypted envelope with the same MAC but a checksum of 64 zeros, so it
    // fails its checksum check.
    val mismatch = """{"mac":"$mac","key":"123456","checksum":"${"0".repeat(64)}"}"""
    host.writePayload("identity/device_identity_v2.bak.enc", JSONObject().put("encrypted", false), mismatch.toByteArray())

    val refused = host.map("getOrCreateIdentity")
    assertEquals(false, refused["ok"])
    // With both files unreadable the call fails, and the error mentions the checksum mismatch.
    assertTrue(refused["error"] as String, (refused["error"] as String).contains("checksum mismatch"))
    // Both damaged files are copied into one unreadable- directory under backups.
    val quarantine = host.file("identity/backups").listFiles()!!.single { it.name.startsWith("unreadable-") }
    assertEquals(listOf("device_identity_v2.bak.enc", "device_identity_v2.enc"), quarantine.list()!!.sorted())
    // While the identity cannot be read, adoption is refused and the tampered primary is left
    // exactly as it was.
    assertEquals(false, host.map("adoptLegacyIdentity", "AA:00:00:00:00:01", "1111")["ok"])
    assertEquals(tampered, host.file("identity/device_identity_v2.enc").readText())
  }

  @Test
  fun backupRepairsThePrimary() {
    val host = identity()
    val created = host.map("getOrCreateIdentity")
    // A primary that is not JSON is restored from the backup: the same MAC and key come back,
    // nothing is newly created, and the primary is rewritten to match the backup text.
    host.file("identity/device_identity_v2.enc").writeText("not json")
    val recovered = host.map("getOrCreateIdentity")
    assertEquals(listOf(created["mac"], created["key"], false), listOf(recovered["mac"], recovered["key"], recovered["createdOnThisLaunch"]))
    assertEquals(host.file("identity/device_identity_v2.bak.enc").readText(), host.file("identity/device_identity_v2.enc").readText())
  }

  @Test
  fun installIdHashNeedsAUsableAndroidId() {
    val host = identity()
    fun hashFor(androidId: String): Any? {
      Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, androidId)
      return host.map("getOrCreateIdentity")["installIdHash"]
    }
    val hash = hashFor("0123456789abcdef") as String
    assertTrue(hash.matches(Regex("[0-9a-f]{64}")))
    // Surrounding spaces and letter case in the Android ID must not change the hash.
    assertEquals(hash, hashFor(" 0123456789ABCDEF "))
    // Each of these IDs must give an empty hash; the assertion message is the ID itself.
    for (unusable in listOf("1234567", "979b70e444b86aa5", "00000000")) assertEquals(unusable, "", hashFor(unusable))
  }

  @Test
  fun withoutKeystoreSecureSecretsFallBackAndStrictOnesFail() {
    // Starts a host with no keystore so the fallback paths run.
    val host = startHost("updater.MichaudDeviceIdentityModule", keystore = false)
    assertEquals(false, host.id("isKeystoreAvailable"))
    // The strict setter fails without writing anything, while the plain setter stores the secret
    // in an envelope marked unencrypted and can still read it back.
    assertEquals(false, host.id("setKeystoreSecretStrict", "token", "s3cret"))
    assertFalse(host.file("secure_secrets").exists())
    assertEquals(true, host.id("setSecureSecret", "token", "s3cret"))
    val envelope = JSONObject(host.file("secure_secrets").listFiles()!!.single().readText())
    assertEquals(false, envelope.getBoolean("encrypted"))
    assertEquals("s3cret", host.id("getSecureSecret", "token"))
    assertNull(host.id("getKeystoreSecretStrict", "token"))
    // The identity store reports base64-fallback protection when no keystore is available.
    assertEquals("base64-fallback", host.map("getOrCreateIdentity")["storageProtection"])
  }
}
