/*
 * Keeps the signed-in session, installation ids, a pending onboarding attempt, a pending
 * mobile-claim challenge and a status string in one encrypted preferences file, each under a fixed
 * key from the companion object. Records with several fields are written in one editor batch and
 * read back only when one anchor key exists. clearSession drops the session, onboarding,
 * claim-status and challenge keys but keeps the installation ids and the sign-in mobile, so those
 * outlive a sign-out. Some writers commit synchronously and wrap the result in check, while the
 * plain property setters use edit's asynchronous default.
 */
package zw.co.ambassador.pos.security

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Persists the session in EncryptedSharedPreferences, encrypted with an AES256-GCM
 * master key.
 */
class SecureSessionStore(context: Context) : SessionStore {

    /**
     * Every accessor below shares this one instance, backed by the file "secure_session". Keys are
     * encrypted deterministically with AES256-SIV, so a key name always finds the same stored
     * entry.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Setting null removes the entry instead of storing null. This setter uses edit's default
     * apply, so the write may reach disk after the setter returns.
     */
    override var accessToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) = prefs.edit { if (v == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, v) }

    override var userId: String?
        get() = prefs.getString(KEY_USER, null)
        set(v) = prefs.edit { if (v == null) remove(KEY_USER) else putString(KEY_USER, v) }

    /**
     * Random identifier bound to this installation, created on first use and kept
     * for the install's life.
     */
    override val installationId: String
        get() {
            val existing = prefs.getString(KEY_INSTALLATION, null)
            if (existing != null) return existing
            val fresh = UUID.randomUUID().toString()
            // Committed synchronously, so a process death right after the first call cannot lose
            // the id and hand out a different one later.
            prefs.edit(commit = true) { putString(KEY_INSTALLATION, fresh) }
            return fresh
        }

    /**
     * A pending onboarding attempt's operation id and inputs, so a retry reuses the
     * same operation and request. Cleared by [clearOnboardingAttempt] and [clearSession].
     */
    data class OnboardingAttempt(
        val operationId: String,
        val mobileNumber: String,
        val businessName: String,
        val shopName: String,
    )

    fun onboardingAttempt(
        mobileNumber: String,
        businessName: String,
        shopName: String,
    ): OnboardingAttempt {
        /**
         * Reuses the pending attempt when there is one, which means the new inputs are then
         * ignored. Example: a first call with " 0771 " stores "0771", and a second call with
         * another shop name still returns the first shop name.
         */
        val attempt = stableOnboardingAttempt(pendingOnboardingAttempt(), mobileNumber, businessName, shopName)
        /**
         * The operation id key marks a stored attempt, so a stored attempt is never rewritten.
         */
        if (prefs.contains(KEY_ONBOARD_OP)) return attempt

        /**
         * All four fields go in one batch. check throws IllegalStateException when the commit
         * fails, so the caller never gets an attempt that is not on disk.
         */
        check(
            prefs.edit()
                .putString(KEY_ONBOARD_OP, attempt.operationId)
                .putString(KEY_ONBOARD_MOBILE, attempt.mobileNumber)
                .putString(KEY_ONBOARD_BIZ, attempt.businessName)
                .putString(KEY_ONBOARD_SHOP, attempt.shopName)
                .commit(),
        )
        return attempt
    }

    fun pendingOnboardingAttempt(): OnboardingAttempt? {
        // A missing operation id means there is no attempt. A missing mobile number becomes an
        // empty string, but a missing business or shop name throws through checkNotNull.
        val op = prefs.getString(KEY_ONBOARD_OP, null) ?: return null
        return OnboardingAttempt(
            operationId = op,
            mobileNumber = prefs.getString(KEY_ONBOARD_MOBILE, "") ?: "",
            businessName = checkNotNull(prefs.getString(KEY_ONBOARD_BIZ, null)),
            shopName = checkNotNull(prefs.getString(KEY_ONBOARD_SHOP, null)),
        )
    }

    fun clearOnboardingAttempt() {
        prefs.edit()
            .remove(KEY_ONBOARD_OP).remove(KEY_ONBOARD_MOBILE)
            .remove(KEY_ONBOARD_BIZ).remove(KEY_ONBOARD_SHOP)
            .commit()
    }

    /**
     * The installation id bound to one account, created on first use and kept
     * across sign-out.
     */
    fun installationIdFor(userId: String): String {
        // Example: userId "u1" is stored under "installation_id_u1". clearSession never removes
        // these keys, so an account gets the same id back after signing in again.
        val key = KEY_INSTALLATION_PREFIX + userId
        prefs.getString(key, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(key, fresh).commit()
        return fresh
    }

    /** Bind the account's installation id to [installationId]. */
    fun bindInstallationId(userId: String, installationId: String) {
        // Overwrites any id already bound to the account, and throws IllegalStateException if the
        // commit fails.
        check(prefs.edit().putString(KEY_INSTALLATION_PREFIX + userId, installationId).commit())
    }

    override fun update(accessToken: String, userId: String) {
        // Written synchronously with commit().
        prefs.edit()
            .putString(KEY_TOKEN, accessToken)
            .putString(KEY_USER, userId)
            .commit()
    }

    override fun clearSession() {
        // All removals go in one batch, committed synchronously.
        prefs.edit()
            .remove(KEY_TOKEN).remove(KEY_USER)
            .remove(KEY_ONBOARD_OP).remove(KEY_ONBOARD_MOBILE)
            .remove(KEY_ONBOARD_BIZ).remove(KEY_ONBOARD_SHOP)
            .remove(KEY_MOBILE_CLAIM_STATUS)
            .remove(KEY_CHALLENGE_ID).remove(KEY_CHALLENGE_REF).remove(KEY_CHALLENGE_EXPIRES)
            .commit()
    }

    /** Last sign-in mobile number used on this device. */
    override var signInMobile: String?
        get() = prefs.getString(KEY_SIGN_IN_MOBILE, null)
        set(v) {
            // Unlike the token and user setters, this one commits synchronously.
            prefs.edit(commit = true) { if (v == null) remove(KEY_SIGN_IN_MOBILE) else putString(KEY_SIGN_IN_MOBILE, v) }
        }

    /**
     * A pending mobile-claim challenge, persisted in secure preferences.
     * The code itself is never stored.
     */
    data class MobileChallenge(
        val challengeId: String,
        val correlationReference: String,
        val expiresAt: String,
    )

    fun mobileChallenge(): MobileChallenge? {
        /**
         * The challenge id anchors the record. If it exists but the reference or expiry is
         * missing, checkNotNull throws IllegalStateException.
         */
        val id = prefs.getString(KEY_CHALLENGE_ID, null) ?: return null
        return MobileChallenge(
            challengeId = id,
            correlationReference = checkNotNull(prefs.getString(KEY_CHALLENGE_REF, null)),
            expiresAt = checkNotNull(prefs.getString(KEY_CHALLENGE_EXPIRES, null)),
        )
    }

    fun saveMobileChallenge(value: MobileChallenge) {
        // Writes all three fields together, and check turns a failed commit into
        // IllegalStateException.
        check(
            prefs.edit()
                .putString(KEY_CHALLENGE_ID, value.challengeId)
                .putString(KEY_CHALLENGE_REF, value.correlationReference)
                .putString(KEY_CHALLENGE_EXPIRES, value.expiresAt)
                .commit(),
        )
    }

    fun clearMobileChallenge() {
        prefs.edit()
            .remove(KEY_CHALLENGE_ID)
            .remove(KEY_CHALLENGE_REF)
            .remove(KEY_CHALLENGE_EXPIRES)
            .commit()
    }

    /**
     * A forgotten-PIN recovery in progress: its step name, and the challenge and expiry of a
     * requested code.
     */
    data class Recovery(
        val step: String,
        val challengeId: String?,
        val expiresAt: String?,
    )

    /** Last known owner mobile-claim status. */
    var mobileClaimStatus: String?
        get() = prefs.getString(KEY_MOBILE_CLAIM_STATUS, null)
        set(v) = prefs.edit { if (v == null) remove(KEY_MOBILE_CLAIM_STATUS) else putString(KEY_MOBILE_CLAIM_STATUS, v) }

    /**
     * These names identify entries in the encrypted file, so renaming one leaves values stored
     * under the old name unreadable here.
     */
    companion object {
        private const val KEY_TOKEN = "access_token"
        private const val KEY_USER = "user_id"
        private const val KEY_INSTALLATION = "installation_id"
        private const val KEY_INSTALLATION_PREFIX = "installation_id_"
        private const val KEY_ONBOARD_OP = "onboarding_operation_id"
        private const val KEY_ONBOARD_MOBILE = "onboarding_mobile"
        private const val KEY_ONBOARD_BIZ = "onboarding_business_name"
        private const val KEY_ONBOARD_SHOP = "onboarding_shop_name"
        private const val KEY_SIGN_IN_MOBILE = "sign_in_mobile"
        private const val KEY_MOBILE_CLAIM_STATUS = "mobile_claim_status"
        private const val KEY_CHALLENGE_ID = "claim_challenge_id"
        private const val KEY_CHALLENGE_REF = "claim_challenge_ref"
        private const val KEY_CHALLENGE_EXPIRES = "claim_challenge_expires"
    }
}

/**
 * Returns [existing] if there is one, otherwise a new attempt with a fresh id and
 * trimmed inputs.
 */
fun stableOnboardingAttempt(
    existing: SecureSessionStore.OnboardingAttempt?,
    mobileNumber: String,
    businessName: String,
    shopName: String,
    newId: () -> String = { UUID.randomUUID().toString() },
): SecureSessionStore.OnboardingAttempt =
    existing ?: SecureSessionStore.OnboardingAttempt(
        newId(),
        mobileNumber.trim(),
        businessName.trim(),
        shopName.trim(),
    )
