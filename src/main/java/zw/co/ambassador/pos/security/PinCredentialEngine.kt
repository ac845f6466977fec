/*
 * Creates and checks PIN credentials with PBKDF2-HMAC-SHA256, 16-byte random salts and 256-bit
 * verifiers. Version 2 credentials first pass the PIN through the device pepper, and their
 * iteration count is timed by PinCalibration. Version 1 credentials hash the raw PIN with a fixed
 * count. verify picks its path by credentialVersion and turns malformed fields or any thrown error
 * into RECOVERY_REQUIRED. migrate verifies a version 1 record and re-enrols the same identity as
 * version 2.
 */
package zw.co.ambassador.pos.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PinCredentialEngine(
    private val pepper: PinPepper? = null,
    private val calibration: PinCalibration = PinCalibration(),
    private val random: SecureRandom = SecureRandom()
) {
    fun create(
        pin: CharArray,
        userId: String,
        ownerId: String,
        installationId: String,
        deviceId: String,
        now: Instant = Instant.now()
    ): PinCredential {
        // A PIN rejected by PinPolicy (a wrong format or a weak pattern) throws
        // IllegalArgumentException before any pepper work happens.
        require(PinPolicy.validate(pin) == PinValidation.VALID)
        checkNotNull(pepper) { "A device pepper is required" }
        // createIfMissing = true lets the first enrolment set up the pepper, whereas verify passes
        // false.
        val material = pepper.bind(pin, createIfMissing = true)
        try {
            // Throwaway salt used only to time a probe derivation.
            val probeSalt = ByteArray(16).also(random::nextBytes)
            return credential(
                password = material,
                userId = userId,
                ownerId = ownerId,
                installationId = installationId,
                deviceId = deviceId,
                iterations = calibration.calibrate { iterations ->
                    derive(material, probeSalt, iterations).fill(0)
                },
                now = now
            )
        } finally {
            // Wipes the peppered material even when calibration or derivation throws.
            material.fill(0)
        }
    }

    /**
     * Hashes the raw PIN with no pepper and a caller-chosen count, and stamps LEGACY_VERSION on
     * the record.
     */
    fun createLegacy(
        pin: CharArray,
        userId: String,
        ownerId: String,
        installationId: String,
        deviceId: String,
        iterations: Int = PinCredential.LEGACY_ITERATIONS,
        now: Instant = Instant.now()
    ): PinCredential {
        require(PinPolicy.validate(pin) == PinValidation.VALID)
        return credential(
            password = pin,
            userId = userId,
            ownerId = ownerId,
            installationId = installationId,
            deviceId = deviceId,
            iterations = iterations,
            now = now,
            versionOverride = PinCredential.LEGACY_VERSION
        )
    }

    /**
     * Returns null when the record is not version 1 or the PIN does not match. Otherwise it
     * returns a fresh version 2 record with new salt, count and enrolledAt, keeping the old
     * identity fields.
     */
    fun migrate(
        pin: CharArray,
        legacy: PinCredential,
        now: Instant = Instant.now()
    ): PinCredential? {
        if (legacy.credentialVersion != PinCredential.LEGACY_VERSION) return null
        if (verify(pin, legacy) != PinVerification.VALID) return null
        return create(
            pin = pin,
            userId = legacy.userId,
            ownerId = legacy.ownerId,
            installationId = legacy.installationId,
            deviceId = legacy.backendDeviceId,
            now = now
        )
    }

    fun verify(pin: CharArray, credential: PinCredential): PinVerification {
        return try {
            val salt = Base64.getDecoder().decode(credential.salt)
            val expected = Base64.getDecoder().decode(credential.verifier)
            // Verifiers are 32 bytes because derive asks for 256 bits. Bad Base64 throws, and the
            // catch below maps that to RECOVERY_REQUIRED.
            if (salt.size != 16 || expected.size != 32) return PinVerification.RECOVERY_REQUIRED
            val candidate = when (credential.credentialVersion) {
                PinCredential.LEGACY_VERSION -> {
                    // A legacy record below 100,000 iterations is refused rather than checked. The
                    // default legacy count of 210,000 passes.
                    if (credential.iterations < 100_000) return PinVerification.RECOVERY_REQUIRED
                    derive(pin, salt, credential.iterations)
                }

                PinCredential.VERSION -> {
                    // The count must sit inside this engine's calibration bounds, 15,000..60,000
                    // by default, so records made under other bounds are refused.
                    if (credential.iterations !in calibration.minimumIterations..calibration.maximumIterations) {
                        return PinVerification.RECOVERY_REQUIRED
                    }
                    // The elvis branch is taken only when no pepper was supplied to the engine.
                    val material = pepper?.bind(pin, createIfMissing = false)
                        ?: return PinVerification.RECOVERY_REQUIRED
                    try {
                        derive(material, salt, credential.iterations)
                    } finally {
                        material.fill(0)
                    }
                }

                else -> return PinVerification.RECOVERY_REQUIRED
            }
            // MessageDigest.isEqual takes the same time wherever the bytes first differ.
            if (MessageDigest.isEqual(expected, candidate)) PinVerification.VALID else PinVerification.INCORRECT
        } catch (_: Throwable) {
            // The catch covers Base64 errors, pepper failures and errors from the key factory.
            PinVerification.RECOVERY_REQUIRED
        }
    }

    /**
     * The char-based overload, used by createLegacy with the raw PIN. versionOverride sets the
     * stamped version.
     */
    private fun credential(
        password: CharArray,
        userId: String,
        ownerId: String,
        installationId: String,
        deviceId: String,
        iterations: Int,
        now: Instant,
        versionOverride: Int = PinCredential.VERSION
    ): PinCredential {
        val salt = ByteArray(16).also(random::nextBytes)
        val verifier = derive(password, salt, iterations)
        return PinCredential(
            credentialVersion = versionOverride,
            userId = userId,
            ownerId = ownerId,
            installationId = installationId,
            backendDeviceId = deviceId,
            iterations = iterations,
            salt = Base64.getEncoder().encodeToString(salt),
            verifier = Base64.getEncoder().encodeToString(verifier),
            enrolledAt = now.toString()
        )
    }

    /**
     * The byte-based overload, used by create with peppered material. It always stamps VERSION.
     */
    private fun credential(
        password: ByteArray,
        userId: String,
        ownerId: String,
        installationId: String,
        deviceId: String,
        iterations: Int,
        now: Instant
    ): PinCredential {
        val salt = ByteArray(16).also(random::nextBytes)
        val verifier = derive(password, salt, iterations)
        return PinCredential(
            credentialVersion = PinCredential.VERSION,
            userId = userId,
            ownerId = ownerId,
            installationId = installationId,
            backendDeviceId = deviceId,
            iterations = iterations,
            salt = Base64.getEncoder().encodeToString(salt),
            verifier = Base64.getEncoder().encodeToString(verifier),
            enrolledAt = now.toString()
        )
    }

    private fun derive(password: CharArray, salt: ByteArray, cost: Int): ByteArray {
        // Asks for a 256-bit key, matching the 32-byte check in verify. spec.clearPassword wipes
        // the spec's copy of the chars afterwards.
        val spec = PBEKeySpec(password, salt, cost, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun derive(password: ByteArray, salt: ByteArray, cost: Int): ByteArray {
        // Each byte is masked to 0..255 before becoming a char, so byte -1 becomes char 255 and
        // not a sign-extended value.
        val chars = CharArray(password.size) { password[it].toInt().and(0xff).toChar() }
        return try {
            derive(chars, salt, cost)
        } finally {
            chars.fill('\u0000')
        }
    }
}
