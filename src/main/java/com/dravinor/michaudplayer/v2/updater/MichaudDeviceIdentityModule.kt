/*
 * Keeps a persistent per-install device identity (a MAC-style address plus a numeric key) and a
 * small store of named secrets, and exposes both to JavaScript as an Expo module. Identity records
 * are JSON encrypted with an AES-GCM key held in the Android Keystore, or only Base64-encoded when
 * the keystore fails. Each record is wrapped in an envelope and written to a primary and a backup
 * file. Reads try the primary, then the backup, and refuse to create a new identity when existing
 * files cannot be decoded. The identity and secret functions do their file and keystore work under
 * the shared companion lock, while a separate async path reads older identity values from shared
 * preferences and from WebView localStorage.
 */
package com.dravinor.michaudplayer.v2.updater

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The module keeps no instance state, so coordination between calls goes through the companion
 * lock and the files under filesDir.
 */
class MichaudDeviceIdentityModule : Module() {
  /**
   * All identity files live under filesDir/identity: the primary and backup envelopes, the v1
   * adoption marker, and the timestamped backups/ folders used for quarantine and pre-adoption
   * copies.
   */
  private fun identityDir(ctx: Context): File = File(ctx.filesDir, "identity")
  private fun primaryFile(ctx: Context): File = File(identityDir(ctx), "device_identity_v2.enc")
  private fun backupFile(ctx: Context): File = File(identityDir(ctx), "device_identity_v2.bak.enc")
  private fun v1AdoptedMarkerFile(ctx: Context): File = File(identityDir(ctx), "v1_identity_adopted.flag")
  /**
   * Named secrets live in a separate folder, one file per name, with the file named by a hash of
   * the name (see secretFileForName).
   */
  private fun secretsDir(ctx: Context): File = File(ctx.filesDir, "secure_secrets")

  /**
   * Null becomes empty and lowercase hex becomes uppercase, so " aa:bb:cc:dd:ee:ff " normalizes to
   * "AA:BB:CC:DD:EE:FF" before MAC_REGEX, which accepts only uppercase.
   */
  private fun normalizeMac(raw: String?): String = (raw ?: "").trim().uppercase()

  /**
   * Accepts only six colon-separated uppercase hex pairs and also rejects the all-zero and all-FF
   * addresses; callers must normalize first.
   */
  private fun isValidMac(mac: String): Boolean {
    if (!MAC_REGEX.matches(mac)) return false
    return mac != "00:00:00:00:00:00" && mac != "FF:FF:FF:FF:FF:FF"
  }

  /**
   * Keys are 4 to 12 ASCII digits after trimming; for example "123456" passes, while "12a456" and
   * "123" fail.
   */
  private fun isValidDeviceKey(key: String): Boolean {
    return KEY_REGEX.matches(key.trim())
  }

  /**
   * Draws random bytes until isValidMac accepts them, trying up to 16 times.
   */
  private fun generateUnicastMac(): String {
    repeat(16) {
      val bytes = ByteArray(6)
      secureRandom.nextBytes(bytes)
      // Example: a random first byte 0x37 gives (0x37 and 0xFE) or 0x02 = 0x36. The first octet is
      // therefore even and nonzero, so it is never 00 or FF.
      bytes[0] = ((bytes[0].toInt() and 0xfe) or 0x02).toByte() // locally-administered + unicast
      // Each byte is masked with 0xff so negative Kotlin bytes print as two hex digits; for
      // example, -1 prints as "FF".
      val mac = bytes.joinToString(":") { b -> "%02X".format(b.toInt() and 0xff) }
      if (isValidMac(mac)) return mac
    }
    throw IllegalStateException("Failed to generate valid unicast MAC")
  }

  /**
   * nextInt(900000) yields 0..899999, so the key is always a six-digit number from 100000 to
   * 999999, inside KEY_REGEX's range.
   */
  private fun generateDeviceKey(): String = (100000 + secureRandom.nextInt(900000)).toString()

  /**
   * Returns the 64-character lowercase hex SHA-256 of the input's UTF-8 bytes.
   */
  private fun sha256Hex(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
  }

  /**
   * This integrity value is stored inside the encrypted payload. decodeFile recomputes it from the
   * decoded, normalized mac and key, so changing the prefix string makes existing records that
   * carry a checksum fail with a mismatch.
   */
  private fun computeChecksum(mac: String, key: String): String = sha256Hex("michaud-identity-v1:$mac:$key")

  /**
   * Derives a per-package hash of ANDROID_ID. It returns an empty string when the ID is missing,
   * shorter than 8 characters, equal to one excluded value or all zeros, or when anything throws.
   */
  private fun getInstallIdHash(ctx: Context): String {
    return try {
      val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)?.trim()?.lowercase() ?: ""
      if (androidId.length < 8 || androidId == "9774d56d682e549c") {
        return ""
      }
      val allZero = androidId.all { it == '0' }
      if (allZero) return ""
      // A blank package name falls back to a fixed name, so the middle part of the hash input is
      // never empty.
      val packageName = ctx.packageName?.takeIf { it.isNotBlank() } ?: "com.example.tvapp"
      // The hash input is prefix + package + ":" + lowercased ID, so one device yields different
      // hashes under different package names.
      sha256Hex("$ANDROID_INSTALL_DOMAIN_PREFIX$packageName:$androidId")
    } catch (_: Throwable) {
      ""
    }
  }

  /**
   * Loads the AES key under KEY_ALIAS from the Android Keystore or, on first use, generates a
   * 256-bit GCM key there. If that entry is replaced, files encrypted under the old key fail GCM
   * verification in decryptString.
   */
  internal fun getOrCreateKeystoreSecretKey(): SecretKey {
    val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
    // The as? cast yields null for a missing entry, which falls through to key generation.
    val existing = ks.getKey(KEY_ALIAS, null) as? SecretKey
    if (existing != null) return existing

    val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
    val spec = KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build()
    keyGen.init(spec)
    return keyGen.generateKey()
  }

  /**
   * Returns the Base64 text and whether it is real ciphertext. Callers store that Boolean as
   * "encrypted" so decryptString later picks the matching branch. The encrypted layout is the IV
   * followed by the ciphertext, with doFinal appending the GCM tag.
   */
  private fun encryptString(plaintext: String): Pair<String, Boolean> {
    return try {
      val secret = getOrCreateKeystoreSecretKey()
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, secret)
      // The IV is chosen by the keystore during init and read back here. decryptString assumes it
      // is GCM_IV_BYTES long when splitting the payload.
      val iv = cipher.iv
      val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
      val combined = ByteArray(iv.size + ciphertext.size)
      System.arraycopy(iv, 0, combined, 0, iv.size)
      System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
      Pair(Base64.encodeToString(combined, Base64.NO_WRAP), true)
    } catch (_: Throwable) {
      // Falls back to unencrypted Base64 when the keystore cannot be used.
      Pair(Base64.encodeToString(plaintext.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), false)
    }
  }

  /**
   * Uses the same layout as encryptString but has no Base64 fallback: keystore and cipher failures
   * propagate. An IV of any other length is rejected so that decryptString's fixed 12-byte split
   * stays valid.
   */
  private fun encryptStringStrict(plaintext: String): String {
    val secret = getOrCreateKeystoreSecretKey()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, secret)
    val iv = cipher.iv
    if (iv == null || iv.size != GCM_IV_BYTES) {
      throw IllegalArgumentException("Invalid Android Keystore GCM IV")
    }
    val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    val combined = ByteArray(iv.size + ciphertext.size)
    System.arraycopy(iv, 0, combined, 0, iv.size)
    System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
    return Base64.encodeToString(combined, Base64.NO_WRAP)
  }

  /**
   * For unencrypted payloads, the decoded bytes are the UTF-8 text. Otherwise the first 12 bytes
   * are the IV and the rest is ciphertext plus a 16-byte tag, which doFinal verifies, throwing on
   * altered data or a wrong key.
   */
  private fun decryptString(payloadB64: String, encrypted: Boolean): String {
    val payload = Base64.decode(payloadB64, Base64.DEFAULT)
    if (!encrypted) {
      return String(payload, Charsets.UTF_8)
    }
    // A payload of 12 bytes or fewer holds no ciphertext at all. A 28-byte payload passes and
    // splits into a 12-byte IV plus 16 bytes, which is just the tag of an empty plaintext.
    if (payload.size <= GCM_IV_BYTES) {
      throw IllegalArgumentException("Encrypted payload too short")
    }
    val iv = payload.copyOfRange(0, GCM_IV_BYTES)
    val ciphertext = payload.copyOfRange(GCM_IV_BYTES, payload.size)
    val secret = getOrCreateKeystoreSecretKey()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(GCM_TAG_BITS, iv))
    val plain = cipher.doFinal(ciphertext)
    return String(plain, Charsets.UTF_8)
  }

  /**
   * Writes a timestamped temp file in the same directory, then renames it over the target so the
   * file holds either old or new content. If rename fails, the target is written directly and the
   * temp file removed; write errors propagate to the caller.
   */
  private fun writeAtomic(file: File, content: String) {
    file.parentFile?.mkdirs()
    val tmp = File(file.parentFile, "${file.name}.${System.currentTimeMillis()}.tmp")
    tmp.writeText(content, Charsets.UTF_8)
    if (!tmp.renameTo(file)) {
      file.writeText(content, Charsets.UTF_8)
      tmp.delete()
    }
  }

  /**
   * In-memory form of an identity. The encrypted flag reflects how the record was last stored and
   * is reported to JS as storageProtection.
   */
  private data class IdentityRecord(
    val mac: String,
    val key: String,
    val createdAt: String,
    val updatedAt: String,
    val encrypted: Boolean
  )

  /**
   * The checksum goes inside the encrypted payload, while timestamps and the protection flag stay
   * in the cleartext envelope. The primary write must succeed (exceptions propagate), but the
   * backup write is best-effort. Returns whether real encryption happened.
   */
  private fun persistRecord(ctx: Context, record: IdentityRecord): Boolean {
    val checksum = computeChecksum(record.mac, record.key)
    val (payload, encrypted) = encryptString(
      JSONObject().apply {
        put("mac", record.mac)
        put("key", record.key)
        put("checksum", checksum)
      }.toString()
    )
    val envelope = JSONObject().apply {
      put("schemaVersion", 1)
      put("encrypted", encrypted)
      put("protection", if (encrypted) "android-keystore-aes256-gcm" else "base64-fallback")
      put("payload", payload)
      put("createdAt", record.createdAt)
      put("updatedAt", record.updatedAt)
    }.toString(2)
    val primary = primaryFile(ctx)
    writeAtomic(primary, envelope)
    runCatching { writeAtomic(backupFile(ctx), envelope) }
    return encrypted
  }

  /**
   * Throws on bad JSON, a missing payload, failed decryption, an invalid mac or key, or a checksum
   * mismatch. loadOrCreateInternal treats any throw as meaning this file is unusable.
   */
  private fun decodeFile(file: File): IdentityRecord {
    val envelope = JSONObject(file.readText(Charsets.UTF_8))
    val encrypted = envelope.optBoolean("encrypted", false)
    val decoded = JSONObject(decryptString(envelope.getString("payload"), encrypted))
    val mac = normalizeMac(decoded.getString("mac"))
    val key = decoded.getString("key").trim()
    if (!isValidMac(mac) || !isValidDeviceKey(key)) {
      throw IllegalArgumentException("Invalid identity fields")
    }
    // A record with no checksum field is accepted without the check; only a present checksum that
    // differs rejects it.
    val checksum = decoded.optString("checksum", "")
    if (checksum.isNotEmpty() && checksum != computeChecksum(mac, key)) {
      throw IllegalArgumentException("Identity checksum mismatch")
    }
    // Missing timestamps default to the current time instead of failing the decode.
    return IdentityRecord(
      mac = mac,
      key = key,
      createdAt = envelope.optString("createdAt", Instant.now().toString()),
      updatedAt = envelope.optString("updatedAt", Instant.now().toString()),
      encrypted = encrypted
    )
  }

  /**
   * Copies both identity files into a timestamped folder without moving them. The originals stay
   * in place, so later loads keep failing on them rather than creating a fresh identity. IO errors
   * here are swallowed.
   */
  private fun quarantineCorruptFiles(ctx: Context) {
    runCatching {
      val quarantineDir = File(identityDir(ctx), "backups/unreadable-${System.currentTimeMillis()}")
      quarantineDir.mkdirs()
      listOf(primaryFile(ctx), backupFile(ctx)).forEach { source ->
        if (source.exists()) {
          source.copyTo(File(quarantineDir, source.name), overwrite = true)
        }
      }
    }
  }

  /**
   * Returns the record and whether this call created it. The primary is tried before the backup. A
   * new random identity is generated and persisted only when neither file exists.
   */
  private fun loadOrCreateInternal(ctx: Context): Pair<IdentityRecord, Boolean> {
    val files = listOf(primaryFile(ctx), backupFile(ctx)).filter { it.exists() }
    if (files.isNotEmpty()) {
      var lastError: Throwable? = null
      for (file in files) {
        try {
          val record = decodeFile(file)
          // Decoding from the backup means the primary was missing or unreadable, so persisting
          // again rewrites both files. A failure to do so is ignored.
          if (file == backupFile(ctx)) {
            runCatching { persistRecord(ctx, record) }
          }
          return Pair(record, false)
        } catch (err: Throwable) {
          lastError = err
        }
      }
      // Reached only when every existing file failed. Throwing instead of falling through to
      // creation keeps the device from silently getting a new MAC and key.
      quarantineCorruptFiles(ctx)
      throw IllegalStateException("Existing device identity unreadable (${lastError?.message ?: "unknown"}). Refusing to overwrite.")
    }

    val now = Instant.now().toString()
    val created = IdentityRecord(
      mac = generateUnicastMac(),
      key = generateDeviceKey(),
      createdAt = now,
      updatedAt = now,
      encrypted = true
    )
    // The record is built with encrypted = true, then corrected to what persistRecord actually
    // achieved.
    val persistedEncrypted = persistRecord(ctx, created)
    return Pair(created.copy(encrypted = persistedEncrypted), true)
  }

  /**
   * Shape of every successful identity result sent to JS. installIdHash is recomputed on each call
   * and may be empty (see getInstallIdHash).
   */
  private fun toPayloadMap(ctx: Context, record: IdentityRecord, createdOnThisLaunch: Boolean): Map<String, Any> {
    return mapOf(
      "ok" to true,
      "mac" to record.mac,
      "key" to record.key,
      "installIdHash" to getInstallIdHash(ctx),
      "encrypted" to record.encrypted,
      "persistent" to true,
      "createdOnThisLaunch" to createdOnThisLaunch,
      "storageProtection" to if (record.encrypted) "android-keystore-aes256-gcm" else "base64-fallback",
      "createdAt" to record.createdAt,
      "updatedAt" to record.updatedAt
    )
  }

  /**
   * The file name is the first 32 hex characters of a hash of the name, so any name maps to a
   * fixed-length file name. The strict and non-strict secret functions share this one file per
   * name.
   */
  private fun secretFileForName(ctx: Context, name: String): File {
    val token = sha256Hex("secret:$name").take(32)
    return File(secretsDir(ctx), "$token.enc")
  }

  /**
   * Each function resolves the React context first and returns a failure value when it is absent.
   * It then checks its arguments and does its file or keystore work inside synchronized(lock).
   */
  override fun definition() = ModuleDefinition {
    Name("MichaudDeviceIdentity")

    Function("hasPersistedIdentity") {
      val ctx = appContext.reactContext ?: return@Function mapOf(
        "exists" to false,
        "v1Adopted" to false
      )
      // Checks file existence only, without decoding, so a corrupt file still counts as existing.
      synchronized(lock) {
        mapOf(
          "exists" to (primaryFile(ctx).exists() || backupFile(ctx).exists()),
          "v1Adopted" to v1AdoptedMarkerFile(ctx).exists()
        )
      }
    }

    Function("getOrCreateIdentity") {
      val ctx = appContext.reactContext ?: return@Function mapOf(
        "ok" to false,
        "error" to "React context unavailable"
      )
      synchronized(lock) {
        try {
          // Throws from loadOrCreateInternal, including the refusal to overwrite unreadable files,
          // become ok=false maps instead of JS exceptions.
          val (record, createdOnThisLaunch) = loadOrCreateInternal(ctx)
          toPayloadMap(ctx, record, createdOnThisLaunch)
        } catch (error: Throwable) {
          mapOf(
            "ok" to false,
            "error" to (error.message ?: "Identity error")
          )
        }
      }
    }

    // Replaces the stored identity with caller-supplied values after validation, keeping the
    // original createdAt when the current identity can be loaded.
    Function("replaceIdentity") { nextMacRaw: String, nextKeyRaw: String ->
      val nextMac = normalizeMac(nextMacRaw)
      val nextKey = nextKeyRaw.trim()
      val ctx = appContext.reactContext ?: return@Function mapOf(
        "ok" to false,
        "error" to "React context unavailable"
      )

      if (!isValidMac(nextMac) || !isValidDeviceKey(nextKey)) {
        return@Function mapOf(
          "ok" to false,
          "error" to "Invalid MAC address or Device Key"
        )
      }

      synchronized(lock) {
        try {
          // When no identity exists, loading first creates and persists a random one, which the
          // next write replaces. When loading throws, createdAt falls back to now.
          val previous = runCatching { loadOrCreateInternal(ctx).first.createdAt }.getOrElse { Instant.now().toString() }
          val record = IdentityRecord(
            mac = nextMac,
            key = nextKey,
            createdAt = previous,
            updatedAt = Instant.now().toString(),
            encrypted = true
          )
          val encrypted = persistRecord(ctx, record)
          // Mark v1 adoption as done so a later v1 migration keeps the restored identity.
          runCatching {
            // The marker's content is informational; adoptV1MigrationIdentity checks only whether
            // the file exists.
            writeAtomic(v1AdoptedMarkerFile(ctx), "recovered:${record.updatedAt}")
          }
          toPayloadMap(ctx, record.copy(encrypted = encrypted), createdOnThisLaunch = false)
        } catch (error: Throwable) {
          mapOf(
            "ok" to false,
            "error" to (error.message ?: "Failed to replace identity")
          )
        }
      }
    }

    // Adopts the caller's legacy values only when this call itself had to create the identity;
    // otherwise the existing identity is returned unchanged.
    Function("adoptLegacyIdentity") { legacyMacRaw: String, legacyKeyRaw: String ->
      val legacyMac = normalizeMac(legacyMacRaw)
      val legacyKey = legacyKeyRaw.trim()
      val ctx = appContext.reactContext ?: return@Function mapOf(
        "ok" to false,
        "error" to "React context unavailable"
      )
      if (!isValidMac(legacyMac) || !isValidDeviceKey(legacyKey)) {
        return@Function mapOf(
          "ok" to false,
          "error" to "Invalid legacy MAC address or Device Key"
        )
      }

      synchronized(lock) {
        try {
          val (current, createdOnThisLaunch) = loadOrCreateInternal(ctx)
          // Never overwrite an identity that existed before this call.
          if (!createdOnThisLaunch) {
            return@synchronized toPayloadMap(ctx, current, createdOnThisLaunch = false)
          }

          // Keeps the createdAt of the identity generated a moment ago and replaces its random mac
          // and key.
          val adopted = IdentityRecord(
            mac = legacyMac,
            key = legacyKey,
            createdAt = current.createdAt,
            updatedAt = Instant.now().toString(),
            encrypted = true
          )
          val encrypted = persistRecord(ctx, adopted)
          toPayloadMap(ctx, adopted.copy(encrypted = encrypted), createdOnThisLaunch = false)
        } catch (error: Throwable) {
          mapOf(
            "ok" to false,
            "error" to (error.message ?: "Legacy adoption failed")
          )
        }
      }
    }

    // One-shot v1 migration. The first successful call overwrites any existing identity and writes
    // the marker. Once the marker exists, calls return the current identity (creating one if
    // needed) and ignore their arguments.
    Function("adoptV1MigrationIdentity") { mac: String, deviceKey: String ->
      val safeMac = normalizeMac(mac)
      val safeKey = deviceKey.trim()
      val ctx = appContext.reactContext ?: return@Function mapOf(
        "ok" to false,
        "error" to "React context unavailable"
      )
      if (!isValidMac(safeMac) || !isValidDeviceKey(safeKey)) {
        return@Function mapOf(
          "ok" to false,
          "error" to "Invalid V1 MAC address or Device Key"
        )
      }

      synchronized(lock) {
        try {
          val marker = v1AdoptedMarkerFile(ctx)
          if (marker.exists()) {
            val current = loadOrCreateInternal(ctx).first
            return@synchronized toPayloadMap(ctx, current, createdOnThisLaunch = false)
          }

          // Backup pre-existing identity artifacts before first authoritative v1 adoption.
          val primary = primaryFile(ctx)
          val backup = backupFile(ctx)
          // Existing files are copied to a timestamped pre-v1-adopt folder before being
          // overwritten, and copy errors are ignored.
          val priorCreatedAt = if (primary.exists() || backup.exists()) {
            runCatching {
              val backupDir = File(identityDir(ctx), "backups/pre-v1-adopt-${System.currentTimeMillis()}")
              backupDir.mkdirs()
              listOf(primary, backup).forEach { source ->
                if (source.exists()) source.copyTo(File(backupDir, source.name), overwrite = true)
              }
            }
            // Keeps the prior createdAt when the existing files decode. If they are unreadable,
            // loadOrCreateInternal quarantines them and throws, the timestamp falls back to now,
            // and adoption still proceeds.
            runCatching { loadOrCreateInternal(ctx).first.createdAt }.getOrElse { Instant.now().toString() }
          } else {
            Instant.now().toString()
          }

          val adopted = IdentityRecord(
            mac = safeMac,
            key = safeKey,
            createdAt = priorCreatedAt,
            updatedAt = Instant.now().toString(),
            encrypted = true
          )
          val encrypted = persistRecord(ctx, adopted)
          // The marker is written after the identity. If this write throws, the call returns
          // ok=false while the new record stays on disk, and a later call adopts again because no
          // marker exists.
          writeAtomic(marker, "migrated:${adopted.updatedAt}")
          toPayloadMap(ctx, adopted.copy(encrypted = encrypted), createdOnThisLaunch = false)
        } catch (error: Throwable) {
          mapOf(
            "ok" to false,
            "error" to (error.message ?: "V1 migration identity adoption failed")
          )
        }
      }
    }

    // Gathers v1 data without taking the lock: three values from shared preferences, then
    // localStorage through a WebView. Each path shown resolves the promise with a status map
    // rather than rejecting it.
    AsyncFunction("readV1LegacyStorage") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.resolve(mapOf("hasWebViewDir" to false, "sharedPrefs" to emptyMap<String, String>(), "localStorage" to emptyMap<String, String>()))
        return@AsyncFunction
      }

      // Only non-blank values are copied, under camelCase names. A preferences failure leaves this
      // map partly filled or empty.
      val legacyPrefs = mutableMapOf<String, String>()
      runCatching {
        val prefs = context.getSharedPreferences(V1_DEVICE_IDENTITY_PREFS, Context.MODE_PRIVATE)
        prefs.getString("legacy_mac", null)?.takeIf { it.isNotBlank() }?.let { legacyPrefs["legacyMac"] = it }
        prefs.getString("legacy_key", null)?.takeIf { it.isNotBlank() }?.let { legacyPrefs["legacyKey"] = it }
        prefs.getString("install_conflict_json", null)?.takeIf { it.isNotBlank() }?.let { legacyPrefs["installConflictJson"] = it }
      }

      // A missing app_webview folder under dataDir ends the read with status no_webview_dir.
      val webViewDir = File(context.dataDir, "app_webview")
      if (!webViewDir.exists()) {
        promise.resolve(
          mapOf(
            "hasWebViewDir" to false,
            "hasLocalStorageFiles" to false,
            "webViewReadStatus" to "no_webview_dir",
            "sharedPrefs" to legacyPrefs,
            "localStorage" to emptyMap<String, String>()
          )
        )
        return@AsyncFunction
      }

      // Checks the two leveldb locations in order and picks the first that holds .ldb, .log or
      // CURRENT files; an existing but empty folder does not count.
      val localStorageDir = listOf(
        File(webViewDir, "Default/Local Storage/leveldb"),
        File(webViewDir, "Local Storage/leveldb")
      ).firstOrNull { dir ->
        dir.isDirectory && dir.listFiles()?.any { it.name.endsWith(".ldb") || it.name.endsWith(".log") || it.name == "CURRENT" } == true
      }

      if (localStorageDir == null) {
        promise.resolve(
          mapOf(
            "hasWebViewDir" to true,
            "hasLocalStorageFiles" to false,
            "webViewReadStatus" to "no_local_storage",
            "sharedPrefs" to legacyPrefs,
            "localStorage" to emptyMap<String, String>()
          )
        )
        return@AsyncFunction
      }

      // The WebView work is posted to the main looper. resolved is shared by the page callback,
      // the timeout and the error path so the promise is resolved only once.
      val handler = Handler(Looper.getMainLooper())
      val resolved = AtomicBoolean(false)
      // The script reads the fixed key list plus any other key starting with "ibo_", skipping
      // empty values and values over MAX_VAL_LEN characters. The seen map stops a key from being
      // read twice, and the result is returned as a JSON string.
      val script = """
        (function() {
          var keys = ${JSONArray(V1_LOCAL_STORAGE_KEYS)};
          var out = {};
          var seen = {};
          var MAX_VAL_LEN = 2000000;
          function tryAdd(k) {
            if (!k || seen[k]) return;
            seen[k] = true;
            try {
              var v = window.localStorage.getItem(k);
              if (v !== null && v !== undefined && v !== '' && String(v).length <= MAX_VAL_LEN) {
                out[k] = String(v);
              }
            } catch (e) {}
          }
          for (var i = 0; i < keys.length; i++) {
            tryAdd(keys[i]);
          }
          try {
            var total = window.localStorage.length || 0;
            for (var j = 0; j < total; j++) {
              var keyName = window.localStorage.key(j);
              if (keyName && keyName.indexOf('ibo_') === 0) {
                tryAdd(keyName);
              }
            }
          } catch (e) {}
          return JSON.stringify(out);
        })();
      """.trimIndent()

      handler.post(
        ReadLocalStorageTask(handler, resolved, context, script, legacyPrefs, promise)
      )
    }

    // Reports whether the keystore secret key can be obtained or created; any failure yields
    // false. The shared lock stops key creation overlapping other calls holding it.
    Function("isKeystoreAvailable") {
      synchronized(lock) {
        try {
          getOrCreateKeystoreSecretKey()
          true
        } catch (_: Throwable) {
          false
        }
      }
    }

    // Stores a secret only when keystore encryption succeeds; otherwise it returns false and
    // writes nothing.
    Function("setKeystoreSecretStrict") { name: String, value: String ->
      val ctx = appContext.reactContext ?: return@Function false
      if (name.isBlank()) return@Function false
      synchronized(lock) {
        runCatching {
          val payload = encryptStringStrict(value)
          val envelope = JSONObject().apply {
            put("schemaVersion", 1)
            put("encrypted", true)
            put("protection", "android-keystore-aes256-gcm")
            put("payload", payload)
            put("updatedAt", Instant.now().toString())
          }
          writeAtomic(secretFileForName(ctx, name), envelope.toString())
          true
        }.getOrDefault(false)
      }
    }

    // Returns null for a missing file, for a file marked unencrypted (such as one written by
    // setSecureSecret's Base64 branch), or for any read or decryption failure.
    Function("getKeystoreSecretStrict") { name: String ->
      val ctx = appContext.reactContext ?: return@Function null
      if (name.isBlank()) return@Function null
      synchronized(lock) {
        runCatching {
          val file = secretFileForName(ctx, name)
          if (!file.exists()) return@synchronized null
          val envelope = JSONObject(file.readText(Charsets.UTF_8))
          if (!envelope.optBoolean("encrypted", false)) {
            return@synchronized null
          }
          decryptString(envelope.getString("payload"), encrypted = true)
        }.getOrNull()
      }
    }

    // Returns true when the file is already absent; otherwise it returns the result of
    // File.delete.
    Function("deleteKeystoreSecretStrict") { name: String ->
      val ctx = appContext.reactContext ?: return@Function false
      if (name.isBlank()) return@Function false
      synchronized(lock) {
        runCatching {
          val file = secretFileForName(ctx, name)
          if (file.exists()) file.delete() else true
        }.getOrDefault(false)
      }
    }

    // On keystore failure, the value is stored Base64-encoded with encrypted=false, and the
    // function still returns true.
    Function("setSecureSecret") { name: String, value: String ->
      val ctx = appContext.reactContext ?: return@Function false
      if (name.isBlank()) return@Function false
      synchronized(lock) {
        runCatching {
          val (payload, encrypted) = encryptString(value)
          val envelope = JSONObject().apply {
            put("encrypted", encrypted)
            put("payload", payload)
            put("updatedAt", Instant.now().toString())
          }
          writeAtomic(secretFileForName(ctx, name), envelope.toString())
          true
        }.getOrDefault(false)
      }
    }

    // Decodes whichever form the envelope records, so it also reads secrets written by
    // setKeystoreSecretStrict.
    Function("getSecureSecret") { name: String ->
      val ctx = appContext.reactContext ?: return@Function null
      if (name.isBlank()) return@Function null
      synchronized(lock) {
        runCatching {
          val file = secretFileForName(ctx, name)
          if (!file.exists()) return@synchronized null
          val envelope = JSONObject(file.readText(Charsets.UTF_8))
          decryptString(envelope.getString("payload"), envelope.optBoolean("encrypted", false))
        }.getOrNull()
      }
    }

    // Deletes the same file as deleteKeystoreSecretStrict, since both use secretFileForName.
    Function("deleteSecureSecret") { name: String ->
      val ctx = appContext.reactContext ?: return@Function false
      if (name.isBlank()) return@Function false
      synchronized(lock) {
        runCatching {
          val file = secretFileForName(ctx, name)
          if (file.exists()) file.delete() else true
        }.getOrDefault(false)
      }
    }
  }

  class ReadLocalStorageTask(
    private val handler: Handler,
    private val resolved: AtomicBoolean,
    private val context: Context,
    private val script: String,
    private val legacyPrefs: MutableMap<String, String>,
    private val promise: Promise
  ) : Runnable {
    override fun run() {
      // Skips all work if the promise was already resolved before this task ran.
      if (resolved.get()) return
      try {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
          override fun onPageFinished(view: WebView?, url: String?) {
            handler.postDelayed({
              if (resolved.get()) return@postDelayed
              // compareAndSet lets whichever of this callback and the timeout fires first resolve
              // the promise; the other then does nothing.
              view?.evaluateJavascript(script) { raw ->
                if (resolved.compareAndSet(false, true)) {
                  try {
                    // evaluateJavascript returns the script's string as a JSON string literal, so
                    // the outer quotes are stripped and escaped quotes and backslashes are
                    // unescaped. For example, "{\"ibo_x\":\"1\"}" with its quotes becomes
                    // {"ibo_x":"1"}. A null result becomes an empty object.
                    val parsed = raw?.trim()?.removePrefix("\"")?.removeSuffix("\"")
                      ?.replace("\\\"", "\"")
                      ?.replace("\\\\", "\\")
                      ?: "{}"
                    val json = JSONObject(parsed)
                    val localStorage = mutableMapOf<String, String>()
                    // Blank values are dropped again on the Kotlin side.
                    json.keys().forEach { key ->
                      val value = json.optString(key, null)
                      if (!value.isNullOrBlank()) {
                        localStorage[key] = value
                      }
                    }

                    promise.resolve(
                      mapOf(
                        "hasWebViewDir" to true,
                        "hasLocalStorageFiles" to true,
                        "webViewReadStatus" to "ok",
                        "sharedPrefs" to legacyPrefs,
                        "localStorage" to localStorage
                      )
                    )
                  } catch (_: Throwable) {
                    promise.resolve(
                      mapOf(
                        "hasWebViewDir" to true,
                        "hasLocalStorageFiles" to true,
                        "webViewReadStatus" to "parse_error",
                        "sharedPrefs" to legacyPrefs,
                        "localStorage" to emptyMap<String, String>()
                      )
                    )
                  } finally {
                    // The WebView is destroyed after resolving, whether parsing succeeded or not.
                    runCatching { view?.destroy() }
                  }
                }
              }
            }, 1200L)
          }
        }

        webView.loadUrl("file:///android_asset/")

        // The timeout is armed after loadUrl and covers a page that never finishes or a script
        // that never calls back. It destroys the WebView only when it is the path that resolves.
        handler.postDelayed({
          if (resolved.compareAndSet(false, true)) {
            promise.resolve(
              mapOf(
                "hasWebViewDir" to true,
                "hasLocalStorageFiles" to true,
                "webViewReadStatus" to "timeout",
                "sharedPrefs" to legacyPrefs,
                "localStorage" to emptyMap<String, String>()
              )
            )
            runCatching { webView.destroy() }
          }
        }, 6500L)
      } catch (_: Throwable) {
        // A failure while constructing or setting up the WebView resolves with webview_init_error,
        // and compareAndSet keeps it from resolving twice.
        if (resolved.compareAndSet(false, true)) {
          promise.resolve(
            mapOf(
              "hasWebViewDir" to true,
              "hasLocalStorageFiles" to true,
              "webViewReadStatus" to "webview_init_error",
              "sharedPrefs" to legacyPrefs,
              "localStorage" to emptyMap<String, String>()
            )
          )
        }
      }
    }
  }

  /**
   * lock is the single object that every synchronized block in this class uses, and it is shared
   * across module instances.
   */
  companion object {
    private const val ANDROID_INSTALL_DOMAIN_PREFIX = "michaud-iptv-install-v1:"
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "michaud_v2_device_identity_aes"
    private const val GCM_TAG_BITS = 128
    /**
     * This IV length is used both to check encryption output and to split stored payloads, so
     * changing it breaks decryption of existing files.
     */
    private const val GCM_IV_BYTES = 12
    private val MAC_REGEX = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")
    private val KEY_REGEX = Regex("^\\d{4,12}$")
    /**
     * One SecureRandom is shared by MAC and key generation.
     */
    private val secureRandom = SecureRandom()
    internal val lock = Any()
    private const val V1_DEVICE_IDENTITY_PREFS = "michaud_device_identity"
    /**
     * These fixed localStorage keys are read first by the WebView script, which receives them
     * serialized through JSONArray.
     */
    private val V1_LOCAL_STORAGE_KEYS = listOf(
      "ibo_device_mac",
      "ibo_device_key",
      "ibo_device_license",
      "ibo_license_verified",
      "ibo_device_nickname",
      "ibo_install_conflict",
      "ibo_playlists",
      "ibo_active_playlist",
      "ibo_favorites",
      "ibo_resume_positions",
      "ibo_last_live_channel_id",
      "ibo_settings",
      "ibo_onboarding_completed",
      "ibo_portal_url",
      "ibo_nickname_synced"
    )
  }
}
