/*
 * Downloads an update APK, verifies it and hands it to the Android package installer, exposed to
 * JavaScript as a module with one progress event. readInstalledInfo decides on every call whether
 * direct updates are allowed and whether install permission is granted, and both async entry
 * points stop early unless it says so. The download streams into a ".part" file in the cache while
 * hashing it. It then checks length, SHA-256, ZIP header, package name, version code and signing
 * certificate before renaming the file and launching the installer. Two atomic flags shared across
 * calls allow one download at a time and let cancelDownload stop the copy loop between reads.
 */
package com.dravinor.michaudplayer.v2.updater

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Direct-download APK updater.
 */
class MichaudTvUpdaterModule : Module() {
  /**
   * Claimed by compareAndSet at download start and cleared in the finally block, so a second
   * downloadAndInstallApk call made during a download returns an error instead of racing on the
   * same cache files.
   */
  private val isDownloading = AtomicBoolean(false)
  /**
   * Raised by cancelDownload only while a download runs. The copy loop polls it before each read,
   * and the download clears it both at start and in finally, so a stale request cannot cancel the
   * next download.
   */
  private val cancelRequested = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("MichaudTvUpdater")
    Events("onDownloadProgress")

    // Returns the same map readInstalledInfo builds, or an empty map when no React context is
    // attached.
    Function("getInstalledVersion") {
      val ctx = appContext.reactContext
        ?: return@Function emptyMap<String, Any?>()
      readInstalledInfo(ctx)
    }

    Function("openInstallPermissionSettings") {
      val ctx = appContext.reactContext ?: return@Function false
      // Settings are opened only for the "direct" channel, so "play" and "dev" builds get false
      // without leaving the app.
      if (readInstalledInfo(ctx)["directUpdatesSupported"] != true) return@Function false
      openUnknownSourcesSettings(ctx)
    }

    // Only signals the download; it notices the flag between reads and does its own cleanup and
    // result. Returns false when nothing is downloading, so a late tap changes nothing.
    Function("cancelDownload") {
      if (isDownloading.get()) {
        cancelRequested.set(true)
        return@Function true
      }
      return@Function false
    }

    // Launches the Android package installer with the already-downloaded update APK.
    AsyncFunction("installDownloadedApk") { expectedSha256: String? ->
      val ctx = appContext.reactContext
        ?: return@AsyncFunction mapOf("status" to "error", "message" to "Application context unavailable.")

      // Install info is read again on each call because the user may have granted the install
      // permission in settings since the download.
      val info = readInstalledInfo(ctx)
      if (info["directUpdatesSupported"] != true) {
        return@AsyncFunction mapOf(
          "status" to "blocked_channel",
          "message" to "Direct APK updates are disabled for this distribution channel.",
        )
      }

      if (info["canRequestPackageInstalls"] != true) {
        openUnknownSourcesSettings(ctx)
        val hint = "Enable 'Install unknown apps' for Lumen TV, then try again."
        // The permission state is sent as an event as well as returned, so listeners that only
        // watch onDownloadProgress also see it.
        emitProgress(status = "permission_required", progress = 100, bytesDownloaded = 0L, totalBytes = -1L, needsPermission = true, message = hint)
        return@AsyncFunction mapOf(
          "status" to "permission_required",
          "needsPermission" to true,
          "message" to hint,
        )
      }

      val targetFile = File(File(ctx.cacheDir, "updates"), "lumen-v2-update.apk")
      // isZipHeader also rejects files under 64 KiB, so a truncated or empty cache file counts as
      // missing.
      if (!targetFile.exists() || !isZipHeader(targetFile)) {
        return@AsyncFunction mapOf("status" to "error", "message" to "No verified update package is cached. Please download again.")
      }

      val actualSha256 = sha256File(targetFile)
      // A null or blank checksum skips the hash comparison. A non-empty one that is not 64 hex
      // characters counts as a mismatch and deletes the cached file.
      val normalizedSha = expectedSha256?.trim()?.lowercase().orEmpty()
      if (normalizedSha.isNotEmpty() && (!isValidSha256Hex(normalizedSha) || actualSha256 != normalizedSha)) {
        targetFile.delete()
        return@AsyncFunction mapOf("status" to "error", "message" to "Cached APK SHA-256 checksum mismatch.")
      }

      // Falls back to 0 if the version code is missing, in which case any archive with a positive
      // version code passes the newer-than check.
      val expectedVersionCode = (info["versionCode"] as? Number)?.toLong() ?: 0L
      // The package, version and signer checks run again on the cached file because the installed
      // version may have changed since it was cached. For example, a file cached with version 41
      // is rejected and deleted once version 41 is installed.
      val archiveError = validateArchiveForUpgrade(ctx, targetFile, expectedVersionCode)
      if (archiveError != null) {
        targetFile.delete()
        return@AsyncFunction mapOf("status" to "error", "message" to archiveError)
      }

      val installing = "Opening Android package installer..."
      val apkLength = targetFile.length()
      emitProgress(status = "installing", progress = 100, bytesDownloaded = apkLength, totalBytes = apkLength, needsPermission = false, message = installing)
      launchApkInstaller(ctx, targetFile)
      mapOf("status" to "installer_launched", "sha256" to actualSha256, "message" to "Installer launched.")
    }

    // Runs the whole path: channel check, checksum format, URL scheme, permission, single-download
    // guard, streamed download with progress, verification, rename and installer launch. Every
    // expected failure returns a status map, and the catch block turns exceptions into one too.
    AsyncFunction("downloadAndInstallApk") { apkUrl: String, sha256: String? ->
      val ctx = appContext.reactContext
        ?: return@AsyncFunction mapOf("status" to "error", "message" to "Application context unavailable.")

      val info = readInstalledInfo(ctx)
      if (info["directUpdatesSupported"] != true) {
        return@AsyncFunction mapOf(
          "status" to "blocked_channel",
          "message" to "Direct APK updates are disabled for this distribution channel."
        )
      }

      val trimmedUrl = apkUrl.trim()
      // Lowercased so it compares directly with the lowercase hex digest built after the download.
      val expectedSha256 = sha256?.trim()?.lowercase().orEmpty()

      if (expectedSha256.isNotEmpty() && !isValidSha256Hex(expectedSha256)) {
        return@AsyncFunction mapOf(
          "status" to "error",
          "message" to "Update manifest has an invalid SHA-256 checksum."
        )
      }

      val startsWithHttps = trimmedUrl.startsWith("https://", ignoreCase = true)
      val localHttpsException = isLoopbackHttpUrl(trimmedUrl) && isValidSha256Hex(expectedSha256)

      if (!startsWithHttps && !localHttpsException) {
        return@AsyncFunction mapOf(
          "status" to "error",
          "message" to "Update URL must use HTTPS."
        )
      }

      // Checked before the download lock is taken, so a missing permission never leaves
      // isDownloading set.
      if (info["canRequestPackageInstalls"] != true) {
        // Best-effort: open settings page so user can approve unknown sources.
        openUnknownSourcesSettings(ctx)
        val settingsHint = "Enable 'Install unknown apps' for Lumen TV, then try again."
        emitProgress(status = "permission_required", progress = 0, bytesDownloaded = 0L, totalBytes = -1L, needsPermission = true, message = settingsHint)
        return@AsyncFunction mapOf(
          "status" to "permission_required",
          "needsPermission" to true,
          "message" to settingsHint
        )
      }

      // compareAndSet tests and claims the slot in one atomic step; every path after this point
      // releases it in the finally block.
      if (!isDownloading.compareAndSet(false, true)) {
        return@AsyncFunction mapOf(
          "status" to "error",
          "message" to "An update download is already in progress."
        )
      }

      cancelRequested.set(false)
      val dir = File(ctx.cacheDir, "updates")
      dir.mkdirs()
      val partialFile = File(dir, "lumen-v2-update.apk.part")
      val targetFile = File(dir, "lumen-v2-update.apk")

      // Leftover files from earlier attempts are removed, so installDownloadedApk cannot pick up
      // an old APK if this download fails.
      if (partialFile.exists()) partialFile.delete()
      if (targetFile.exists()) targetFile.delete()

      var conn: HttpURLConnection? = null
      try {
        val connectingMsg = "Connecting to update server..."
        emitProgress(status = "downloading", progress = 0, bytesDownloaded = 0L, totalBytes = -1L, needsPermission = false, message = connectingMsg)
        // requireHttps follows the starting scheme. An HTTPS start must stay HTTPS across
        // redirects, while a loopback HTTP start may redirect only to HTTPS or to another loopback
        // HTTP URL.
        conn = openWithRedirects(trimmedUrl, maxRedirects = 5, requireHttps = startsWithHttps)
        val code = conn.responseCode
        // This return still runs finally, which disconnects and releases the lock.
        if (code !in 200..299) {
          return@AsyncFunction mapOf(
            "status" to "error",
            "message" to "Download failed with HTTP $code."
          )
        }

        // Is -1 when the server sends no Content-Length; progress then stays 0 and the length
        // check after the loop is skipped.
        val totalBytes = conn.contentLengthLong
        var downloadedBytes = 0L
        var lastReportedProgress = -1
        var lastProgressEmitMs = 0L

        // Hashing while writing avoids a second pass over the file before verification.
        val digest = MessageDigest.getInstance("SHA-256")

        BufferedInputStream(conn.getInputStream()).use { input ->
          FileOutputStream(partialFile, false).use { output ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
              if (cancelRequested.get()) {
                partialFile.delete()
                emitProgress(status = "cancelled", progress = 0, bytesDownloaded = downloadedBytes, totalBytes = totalBytes, needsPermission = false, message = "Update download cancelled.")
                return@AsyncFunction mapOf("status" to "cancelled", "message" to "Update download cancelled.")
              }

              val read = input.read(buffer)
              if (read <= 0) break

              output.write(buffer, 0, read)
              digest.update(buffer, 0, read)
              downloadedBytes += read

              // Capped at 99 so that 100 is left for the "installing" event. For example,
              // 5,000,000 of 10,000,000 bytes gives 50.
              val computedProgress =
                if (totalBytes > 0) {
                  ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 99)
                } else {
                  0
                }

              val nowMs = System.currentTimeMillis()
              val progressDelta = computedProgress - lastReportedProgress
              val timeSinceLastEmitMs = nowMs - lastProgressEmitMs
              // Emits only when the percentage changed and either moved by at least 2 points or
              // 180 ms passed since the last event. Because lastReportedProgress starts at -1, the
              // first chunk always emits; with unknown length that 0 is the only downloading event
              // sent.
              if (computedProgress != lastReportedProgress && (progressDelta >= 2 || timeSinceLastEmitMs >= 180)) {
                lastReportedProgress = computedProgress
                lastProgressEmitMs = nowMs
                  emitProgress(status = "downloading", progress = computedProgress, bytesDownloaded = downloadedBytes, totalBytes = totalBytes, needsPermission = false, message = "Downloading update...")
              }
            }
            // Forces the written bytes to storage before the file is parsed, renamed and read by
            // the installer.
            output.fd.sync()
          }
        }
        conn.disconnect()
        conn = null

        // Catches a cancel raised after the loop's last check, when the final read reaches end of
        // stream.
        if (cancelRequested.get()) {
          partialFile.delete()
          emitProgress(status = "cancelled", progress = 0, bytesDownloaded = downloadedBytes, totalBytes = totalBytes, needsPermission = false, message = "Update download cancelled.")
          return@AsyncFunction mapOf("status" to "cancelled", "message" to "Update download cancelled.")
        }

        // A body shorter than the declared length means the connection ended early. For example,
        // 7,000,000 of 10,000,000 bytes is rejected rather than verified.
        if (totalBytes > 0L && downloadedBytes != totalBytes) {
          partialFile.delete()
          val msg = "Download was interrupted before completing. Please try again."
          emitProgress(status = "error", progress = 0, bytesDownloaded = downloadedBytes, totalBytes = totalBytes, needsPermission = false, message = msg)
          return@AsyncFunction mapOf("status" to "error", "message" to msg)
        }

        val verifyingMsg = "Verifying package integrity and signature..."
        emitProgress(status = "verifying", progress = 99, bytesDownloaded = downloadedBytes, totalBytes = if (totalBytes > 0L) totalBytes else downloadedBytes, needsPermission = false, message = verifyingMsg)

        // Each byte becomes two lowercase hex digits, giving the 64 characters that expectedSha256
        // is compared against.
        val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
        // With no checksum supplied, the file is still checked by the ZIP header, package, version
        // and signature checks below.
        if (expectedSha256.isNotEmpty() && actualSha256 != expectedSha256) {
          partialFile.delete()
          val shaMismatch = "Downloaded APK SHA-256 checksum mismatch."
          emitProgress(status = "error", progress = 0, bytesDownloaded = downloadedBytes, totalBytes = totalBytes, needsPermission = false, message = shaMismatch)
          return@AsyncFunction mapOf("status" to "error", "message" to shaMismatch)
        }

        if (!isZipHeader(partialFile)) {
          partialFile.delete()
          val invalidArchiveMsg = "Downloaded file is not a valid APK archive."
          emitProgress(status = "error", progress = 0, bytesDownloaded = downloadedBytes, totalBytes = totalBytes, needsPermission = false, message = invalidArchiveMsg)
          return@AsyncFunction mapOf("status" to "error", "message" to invalidArchiveMsg)
        }

        val installedVersionCode = (info["versionCode"] as? Number)?.toLong() ?: 0L
        val archiveError = validateArchiveForUpgrade(ctx, partialFile, installedVersionCode)
        if (archiveError != null) {
          partialFile.delete()
          emitProgress(status = "error", progress = 0, bytesDownloaded = downloadedBytes, totalBytes = totalBytes, needsPermission = false, message = archiveError)
          return@AsyncFunction mapOf("status" to "error", "message" to archiveError)
        }

        // When renameTo returns false, the bytes are copied and the part file deleted, so the
        // installer always receives targetFile.
        if (!partialFile.renameTo(targetFile)) {
          partialFile.copyTo(targetFile, overwrite = true)
          partialFile.delete()
        }

        val installingMsg = "Opening Android package installer..."
        val apkLength = targetFile.length()
        emitProgress(status = "installing", progress = 100, bytesDownloaded = apkLength, totalBytes = apkLength, needsPermission = false, message = installingMsg)
        launchApkInstaller(ctx, targetFile)
        mapOf(
          "status" to "installer_launched",
          "sha256" to actualSha256,
          "message" to "Installer launched."
        )
      } catch (e: Throwable) {
        // Any exception deletes the partial file. If a cancel was requested, the failure is
        // reported as cancelled rather than as an error, since cancelling may surface as an
        // exception from the stream.
        partialFile.delete()
        if (cancelRequested.get()) {
          emitProgress(status = "cancelled", progress = 0, bytesDownloaded = 0L, totalBytes = -1L, needsPermission = false, message = "Update download cancelled.")
          return@AsyncFunction mapOf("status" to "cancelled", "message" to "Update download cancelled.")
        }
        val errMsg = e.message ?: "Update download failed."
        emitProgress(status = "error", progress = 0, bytesDownloaded = 0L, totalBytes = -1L, needsPermission = false, message = errMsg)
        mapOf(
          "status" to "error",
          "message" to errMsg
        )
      } finally {
        // Needed for the early returns, where conn is still set; after a full read conn was
        // nulled, so this does nothing. The flags are reset last so a new download can start.
        try { conn?.disconnect() } catch (_: Throwable) {}
        cancelRequested.set(false)
        isDownloading.set(false)
      }
    }
  }

  /**
   * Sends one onDownloadProgress event with byte counts converted to Double; a totalBytes of -1
   * means the size is unknown.
   */
  private fun emitProgress(
    status: String,
    progress: Int,
    bytesDownloaded: Long,
    totalBytes: Long,
    needsPermission: Boolean,
    message: String,
  ) {
    try {
      sendEvent(
        "onDownloadProgress",
        mapOf(
          "status" to status,
          "progress" to progress,
          "bytesDownloaded" to bytesDownloaded.toDouble(),
          "totalBytes" to totalBytes.toDouble(),
          "needsPermission" to needsPermission,
          "message" to message,
        )
      )
    } catch (_: Throwable) {
      // Event delivery failures are ignored.
    }
  }

  /**
   * The file is shared through a FileProvider URI whose authority is the package name plus
   * ".updater.fileprovider", and getUriForFile fails if no provider is declared for it. It starts
   * from the current activity when there is one, or else from the context. If ACTION_VIEW cannot
   * start, ACTION_INSTALL_PACKAGE is tried, and that failure propagates to the caller.
   */
  private fun launchApkInstaller(ctx: Context, apkFile: File) {
    val authority = "${ctx.packageName}.updater.fileprovider"
    val apkUri: Uri = FileProvider.getUriForFile(ctx, authority, apkFile)
    // Prefer ACTION_VIEW; fall back to ACTION_INSTALL_PACKAGE.
    val primary = buildInstallIntent(ctx, apkUri, Intent.ACTION_VIEW)
    val activity = appContext.currentActivity
    try {
      if (activity != null) activity.startActivity(primary) else ctx.startActivity(primary)
    } catch (primaryError: Throwable) {
      val fallback = buildInstallIntent(ctx, apkUri, Intent.ACTION_INSTALL_PACKAGE)
      if (activity != null) activity.startActivity(fallback) else ctx.startActivity(fallback)
    }
  }

  /**
   * Read access is given through the flag and clip data and also by an explicit grant to every
   * activity that resolves the intent, so whichever installer handles it can open the content URI.
   * NEW_TASK allows starting from a non-activity context.
   */
  private fun buildInstallIntent(ctx: Context, apkUri: Uri, action: String): Intent {
    return Intent(action).apply {
      setDataAndType(apkUri, "application/vnd.android.package-archive")
      putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
      putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, ctx.packageName)
      clipData = ClipData.newRawUri("", apkUri)
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
      )

      ctx.packageManager.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)
        .forEach { resolved ->
          val pkg = resolved.activityInfo?.packageName ?: return@forEach
          ctx.grantUriPermission(pkg, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
  }

  /**
   * Package names ending in ".v2" or ".mobile.dev" are "dev". Otherwise, a build that does not
   * request REQUEST_INSTALL_PACKAGES, or whose installer matches the package compared below, is
   * "play", and the rest are "direct". Only "direct" enables updates, and
   * canRequestPackageInstalls is queried only then.
   */
  private fun readInstalledInfo(ctx: Context): Map<String, Any> {
    val pm = ctx.packageManager
    val pkgName = ctx.packageName

    val pkgInfo =
      if (Build.VERSION.SDK_INT >= 33) {
        pm.getPackageInfo(pkgName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
      } else {
        pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS)
      }

    val versionCode =
      if (Build.VERSION.SDK_INT >= 28) {
        pkgInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        pkgInfo.versionCode.toLong()
      }

    val hasPermissionDeclaration =
      pkgInfo.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true

    // If the installer lookup fails it becomes null, which only means the build is not counted as
    // "play" through its installer.
    val installerPackage =
      try {
        if (Build.VERSION.SDK_INT >= 30) {
          pm.getInstallSourceInfo(pkgName).installingPackageName
        } else {
          @Suppress("DEPRECATION")
          pm.getInstallerPackageName(pkgName)
        }
      } catch (_: Throwable) {
        null
      }

    val isPlayInstalledDirect = installerPackage == "com.android.vending"

    val distributionChannel = when {
      pkgName.endsWith(".v2") || pkgName.endsWith(".mobile.dev") -> "dev"
      !hasPermissionDeclaration || isPlayInstalledDirect -> "play"
      else -> "direct"
    }
    val directUpdatesSupported = distributionChannel == "direct"
    val canRequestPackageInstalls =
      directUpdatesSupported && pm.canRequestPackageInstalls()

    // versionName falls back to a fixed "2.0.0" when the package reports none.
    return mapOf(
      "packageName" to pkgName,
      "versionName" to (pkgInfo.versionName ?: "2.0.0"),
      "versionCode" to versionCode,
      "distributionChannel" to distributionChannel,
      "directUpdatesSupported" to directUpdatesSupported,
      "canRequestPackageInstalls" to canRequestPackageInstalls
    )
  }

  /**
   * Tries the per-app unknown-sources screen first and the general security settings second.
   * Returns whether either activity started, not whether the user granted anything.
   */
  private fun openUnknownSourcesSettings(ctx: Context): Boolean {
    val activity = appContext.currentActivity
    return try {
      val packageUri = Uri.parse("package:${ctx.packageName}")
      val appScopedSettings = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        packageUri
      ).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      if (activity != null) activity.startActivity(appScopedSettings) else ctx.startActivity(appScopedSettings)
      true
    } catch (_: Throwable) {
      try {
        val fallbackSettings = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (activity != null) activity.startActivity(fallbackSettings) else ctx.startActivity(fallbackSettings)
        true
      } catch (_: Throwable) {
        false
      }
    }
  }

  /**
   * Follows redirects by hand, with automatic following off, so the scheme of every hop can be
   * checked. With maxRedirects 5 that allows up to 6 requests, and a sixth redirect throws.
   */
  private fun openWithRedirects(rawUrl: String, maxRedirects: Int, requireHttps: Boolean): HttpURLConnection {
    var currentUrl = rawUrl
    for (i in 0..maxRedirects) {
      val connection = URL(currentUrl).openConnection() as HttpURLConnection
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 15_000
      connection.readTimeout = 45_000
      connection.requestMethod = "GET"
      connection.setRequestProperty("User-Agent", "LumenTvV2-Updater/1.0")
      connection.connect()

      val status = connection.responseCode
      if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP ||
          status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        if (location.isNullOrBlank()) {
          throw IllegalStateException("Redirect missing Location header.")
        }
        currentUrl = URL(URL(currentUrl), location).toString()

        val redirectTargetIsHttps = currentUrl.startsWith("https://", ignoreCase = true)
        if (requireHttps && !redirectTargetIsHttps) {
          throw IllegalStateException("Update redirect must stay on HTTPS.")
        }
        if (!redirectTargetIsHttps && !isLoopbackHttpUrl(currentUrl)) {
          throw IllegalStateException("Update redirect must use HTTPS.")
        }
        continue
      }

      return connection
    }
    throw IllegalStateException("Too many redirects while downloading APK.")
  }

  /**
   * Parse failures give false, so a malformed URL is never treated as loopback.
   */
  private fun isLoopbackHttpUrl(rawUrl: String): Boolean {
    return try {
      val url = URL(rawUrl)
      val host = url.host?.lowercase().orEmpty()
      url.protocol.equals("http", ignoreCase = true) && (host == "127.0.0.1" || host == "localhost")
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Accepts both letter cases, although callers lowercase the value first.
   */
  private fun isValidSha256Hex(value: String): Boolean {
    if (value.length != 64) return false
    return value.all { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' }
  }

  private fun sha256File(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(16 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  private fun isZipHeader(file: File): Boolean {
    // Files under 65,536 bytes are rejected before reading. The rest must begin with the four-byte
    // ZIP local file header signature that APK archives start with.
    if (!file.exists() || file.length() < 65_536L) return false
    val bytes = ByteArray(4)
    file.inputStream().use { stream ->
      val read = stream.read(bytes)
      if (read != 4) return false
    }
    return bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() && bytes[2] == 0x03.toByte() && bytes[3] == 0x04.toByte()
  }

  /**
   * Returns null when the archive passes, otherwise a user-facing message. The checks run in
   * order: the archive is parseable, the package name matches, the version code is strictly
   * higher, and at least one signing certificate digest is shared with the installed app.
   */
  private fun validateArchiveForUpgrade(ctx: Context, apkFile: File, installedVersionCode: Long): String? {
    val pm = ctx.packageManager
    val signatureFlags =
      if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
      else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    val archiveInfo: PackageInfo? =
      if (Build.VERSION.SDK_INT >= 33) {
        pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.PackageInfoFlags.of(signatureFlags.toLong()))
      } else {
        pm.getPackageArchiveInfo(apkFile.absolutePath, signatureFlags)
      }

    if (archiveInfo == null) return "Downloaded APK metadata could not be parsed."
    if (archiveInfo.packageName != ctx.packageName) {
      return "Downloaded APK package (${archiveInfo.packageName}) does not match ${ctx.packageName}."
    }

    val archiveVersionCode =
      if (Build.VERSION.SDK_INT >= 28) {
        archiveInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        archiveInfo.versionCode.toLong()
      }
    if (archiveVersionCode <= installedVersionCode) {
      return "Downloaded APK version (${archiveVersionCode}) is not newer than installed (${installedVersionCode})."
    }

    val installedInfo: PackageInfo =
      if (Build.VERSION.SDK_INT >= 33) {
        pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(signatureFlags.toLong()))
      } else {
        pm.getPackageInfo(ctx.packageName, signatureFlags)
      }

    val installedCerts = extractCertSha256Set(installedInfo)
    val archiveCerts = extractCertSha256Set(archiveInfo)
    // An empty set fails, so an archive whose signatures cannot be read never passes; one
    // overlapping digest is enough.
    if (installedCerts.isEmpty() || archiveCerts.isEmpty() || installedCerts.intersect(archiveCerts).isEmpty()) {
      return "Downloaded APK signing certificate does not match the installed application."
    }

    return null
  }

  /**
   * On API 28 and above, a multi-signer archive uses its current signers, and otherwise the
   * certificate history is used, so a lineage that includes the installed certificate still
   * intersects. Each certificate becomes a lowercase hex SHA-256 digest; the MessageDigest can be
   * reused because digest() resets it.
   */
  private fun extractCertSha256Set(info: PackageInfo): Set<String> {
    val signatures: Array<android.content.pm.Signature> =
      if (Build.VERSION.SDK_INT >= 28) {
        val signingInfo = info.signingInfo ?: return emptySet()
        if (signingInfo.hasMultipleSigners()) {
          signingInfo.apkContentsSigners
        } else {
          signingInfo.signingCertificateHistory
        }
      } else {
        @Suppress("DEPRECATION")
        info.signatures ?: emptyArray()
      }

    val digest = MessageDigest.getInstance("SHA-256")
    return signatures
      .map { sig -> digest.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) } }
      .toSet()
  }
}
