// Stand-in for the device's Android Keystore (Robolectric has no "AndroidKeyStore" provider): a
// plain JCA provider under that name, with an in-memory KeyStore (keys by alias) and an AES
// KeyGenerator that takes a KeyGenParameterSpec and stores the key under its alias. The example
// and the tests install it with Security.addProvider; project code does not change.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
  init {
    put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
    put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
  }

  companion object {
    internal val keys = ConcurrentHashMap<String, Key>()
  }
}

class MemoryKeyStore : KeyStoreSpi() {
  private val keys get() = AndroidKeyStoreProvider.keys

  override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
  override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
  override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
  override fun engineSize() = keys.size
  override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
  override fun engineDeleteEntry(alias: String) {
    keys.remove(alias)
  }

  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
    keys[alias] = key
  }

  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
    throw UnsupportedOperationException()
  override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
  override fun engineGetCertificate(alias: String): Certificate? = null
  override fun engineGetCreationDate(alias: String): Date? = null
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  override fun engineIsCertificateEntry(alias: String) = false
  override fun engineGetCertificateAlias(cert: Certificate): String? = null
  override fun engineStore(stream: OutputStream?, password: CharArray?) {}
}

class AesKeyGenerator : KeyGeneratorSpi() {
  private var spec: KeyGenParameterSpec? = null
  private var random = SecureRandom()

  override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
    spec = params as KeyGenParameterSpec
    if (random != null) this.random = random
  }

  override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException("KeyGenParameterSpec required")
  override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException("KeyGenParameterSpec required")

  override fun engineGenerateKey(): SecretKey {
    val spec = checkNotNull(spec) { "not initialised" }
    val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also { random.nextBytes(it) }
    // The key is a plain SecretKeySpec whose bytes can be read, and the spec's purposes, block
    // modes and paddings are ignored; Android Keystore keys are not exportable and allow only what
    // the spec authorizes.
    return SecretKeySpec(bytes, "AES").also { AndroidKeyStoreProvider.keys[spec.keystoreAlias] = it }
  }
}
