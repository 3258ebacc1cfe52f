/*
 * Two Robolectric shadows for tests that need real signing certificates from archive files. One
 * reroutes ApkSignatureVerifier.verify so that it extracts certificates without verifying them.
 * The other makes SigningInfo return the real object's signer data unless a test set signers on
 * the shadow.
 */
package com.dravinor.michaudplayer.v2.updater

import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.util.apk.ApkSignatureVerifier
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Reads an archive's signing certificates without the full verification Robolectric cannot do. */
@Implements(value = ApkSignatureVerifier::class, isInAndroidSdk = false)
class ShadowApkSignatureVerifier {
  companion object {
    /**
     * JvmStatic on the companion function gives a static method with the same signature as the
     * static verify being shadowed; minScheme is passed through unchanged.
     */
    @JvmStatic @Implementation
    fun verify(input: ParseInput, apkPath: String, minScheme: Int): ParseResult<SigningDetails> =
      ApkSignatureVerifier.unsafeGetCertsWithoutVerification(input, apkPath, minScheme)
  }
}

/** Robolectric's SigningInfo shadow, falling back to the real signing details when none were set on it. */
@Implements(SigningInfo::class)
class ShadowRealSigningInfo : ShadowSigningInfo() {
  @RealObject private lateinit var real: SigningInfo
  private val direct get() = reflector(Real::class.java, real)
  /**
   * Signers set on the shadow show up as a non-null result from the base getter, and this one
   * check chooses the source for all three overrides.
   */
  private val shadowSet get() = super.getApkContentsSigners() != null

  @Implementation
  override fun hasMultipleSigners() = if (shadowSet) super.hasMultipleSigners() else direct.hasMultipleSigners()

  @Implementation
  override fun getApkContentsSigners() = if (shadowSet) super.getApkContentsSigners() else direct.getApkContentsSigners()

  @Implementation
  override fun getSigningCertificateHistory() =
    if (shadowSet) super.getSigningCertificateHistory() else direct.getSigningCertificateHistory()

  @ForType(SigningInfo::class)
  interface Real {
    @Direct fun hasMultipleSigners(): Boolean
    @Direct fun getApkContentsSigners(): Array<Signature>?
    @Direct fun getSigningCertificateHistory(): Array<Signature>?
  }
}
