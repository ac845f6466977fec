/*
 * Turns a numeric PIN into an HMAC-SHA256 tag keyed by a secret kept in the Android Keystore under
 * a fixed alias, so one PIN gives the same tag for as long as that key exists. bind fetches or,
 * when allowed, creates the key, converts the digits to bytes, runs the Mac and then zeroes that
 * byte copy. delete removes the key, after which earlier tags cannot be reproduced.
 */
package zw.co.ambassador.pos.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/** Stores and uses a high-entropy HMAC secret without exposing its bytes to Kotlin. */
class AndroidKeystorePinPepper : PinPepper {
    override fun bind(pin: CharArray, createIfMissing: Boolean): ByteArray {
        // With createIfMissing false and no stored key, binding fails instead of creating a new
        // pepper.
        val key = key(createIfMissing) ?: throw SecureStorageException(
            IllegalStateException("PIN pepper unavailable"),
        )

        // Reject malformed input before any string conversion or diagnostic formatting.
        val material = ByteArray(pin.size) { index ->
            val c = pin[index]
            // The first non-digit throws IllegalArgumentException, while an empty PIN passes and
            // is MACed as zero bytes.
            require(c in '0'..'9') { "PIN must be numeric" }
            // Each digit becomes its ASCII code, e.g. '7' becomes 55.
            c.code.toByte()
        }

        try {
            return Mac.getInstance(ALGORITHM).run {
                init(key)
                doFinal(material)
            }
        } finally {
            // The byte copy is cleared even if the Mac throws, but the caller's CharArray is left
            // untouched.
            material.fill(0)
        }
    }

    override fun delete() {
        runCatching { store().deleteEntry(ALIAS) }.exceptionOrNull()?.let { throw SecureStorageException(it) }
    }

    private fun key(createIfMissing: Boolean): SecretKey? {
        val existing = store().getKey(ALIAS, null) as? SecretKey
        if (existing != null) return existing
        if (!createIfMissing) return null

        try {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()
            generator.init(spec)
            return generator.generateKey()
        } catch (error: Throwable) {
            throw SecureStorageException(error)
        }
    }

    /**
     * The AndroidKeyStore must be loaded before entries can be read or deleted.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    companion object {
        const val ALIAS = "ambassador.pin.pepper.v1"
        private const val ALGORITHM = "HmacSHA256"
    }
}
