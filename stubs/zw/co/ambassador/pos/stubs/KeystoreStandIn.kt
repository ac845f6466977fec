/*
 * Secret keys here last only as long as the provider object, and install replaces that object with
 * an empty one. A device keystore keeps its keys across runs instead. Because keys are plain
 * SecretKeySpec objects, their raw bytes can be read, which an AndroidKeyStore key never allows.
 */
package zw.co.ambassador.pos.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Stand-in for the device keystore: Robolectric has no "AndroidKeyStore" JCA provider, so tests and
 * the start install this one. Secret keys are held in memory by the provider instance. It offers
 * KeyStore "AndroidKeyStore" and KeyGenerators "AES" and "HmacSHA256" that take the alias and size
 * from a KeyGenParameterSpec, which is all that MasterKey, EncryptedSharedPreferences and the PIN
 * pepper use.
 */
class KeystoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {
    private val secrets = ConcurrentHashMap<String, SecretKey>()

    init {
        offer("KeyStore", NAME) { Store(secrets) }
        offer("KeyGenerator", "AES") { Generator(secrets, "AES", 256) }
        offer("KeyGenerator", "HmacSHA256") { Generator(secrets, "HmacSHA256", 256) }
    }

    private fun offer(type: String, algorithm: String, create: () -> Any) =
        putService(object : Service(this, type, algorithm, "${KeystoreStandIn::class.java.name}.$type", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        })

    private class Store(private val secrets: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        // The real AndroidKeyStore throws if load is given a stream or a password; this stub
        // ignores both.
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            secrets[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            secrets[alias] = (entry as? KeyStore.SecretKeyEntry)?.secretKey ?: throw KeyStoreException("Secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secrets[alias] = key as? SecretKey ?: throw KeyStoreException("Secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("Certificates are not supported")
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secrets.keys.toList())
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    private class Generator(
        private val secrets: MutableMap<String, SecretKey>,
        private val algorithm: String,
        private val defaultBits: Int,
    ) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = defaultBits
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            // When the spec gives no size, AES keys default to 256 bits here, whereas the device
            // keystore's default for AES is 128.
            val size = if (spec.keySize > 0) spec.keySize else defaultBits
            if (size % 8 != 0) throw InvalidAlgorithmParameterException("Unsupported key size $size")
            // Only the alias and size are taken from the spec. Its purposes, block modes, paddings
            // and user-authentication settings are ignored, unlike the device keystore, which
            // restricts each key to them.
            alias = spec.keystoreAlias; bits = size; this.random = random
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            val target = alias ?: throw IllegalStateException("Not initialised")
            val bytes = ByteArray(bits / 8).also { (random ?: SecureRandom()).nextBytes(it) }
            return SecretKeySpec(bytes, algorithm).also { secrets[target] = it }
        }
    }

    /**
     * Installed by Robolectric at the start of every test's application set-up, inside the sandbox
     * and before AmbassadorApp is created. Listed in
     * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
     */
    class Plugin : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() { install() }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Security is JVM-wide, so any earlier instance is replaced by a fresh, empty one. */
        fun install(): KeystoreStandIn {
            Security.removeProvider(NAME)
            return KeystoreStandIn().also { Security.addProvider(it) }
        }
    }
}
