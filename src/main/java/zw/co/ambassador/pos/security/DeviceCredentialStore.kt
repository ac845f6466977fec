/*
 * Implements CredentialStore over encrypted shared preferences. The credential is stored as Moshi
 * JSON, and the refresh token, its expiry, the failure count and the lockout instant each have
 * their own key. Every write is a synchronous commit checked with check, so a rejected write
 * throws instead of passing silently. Every read and write runs through guard, which rethrows any
 * error as SecureStorageException. enroll writes the credential, the token and a cleared failure
 * state in one edit, so they change together.
 */
package zw.co.ambassador.pos.security

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.Instant

class DeviceCredentialStore(context: Context) : CredentialStore {
    private val prefs = try {
        EncryptedSharedPreferences.create(
            context,
            "device_trust_v1",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (error: Throwable) {
        // If the master key or the preference file cannot be opened, the store cannot be
        // constructed.
        throw SecureStorageException(error)
    }
    private val adapter: JsonAdapter<PinCredential> =
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(PinCredential::class.java)

    override fun credential(): PinCredential? = guard {
        prefs.getString(CREDENTIAL, null)?.let {
            // Only an absent key yields null, and a stored value that parses to null is reported
            // as malformed.
            checkNotNull(adapter.fromJson(it)) { "Malformed credential" }
        }
    }

    override fun enroll(value: PinCredential, refreshToken: String, expiresAt: String) = guardUnit {
        check(
            prefs.edit()
                .putString(CREDENTIAL, adapter.toJson(value))
                .putString(REFRESH, refreshToken)
                .putString(REFRESH_EXPIRY, expiresAt)
                .putInt(FAILURES, 0)
                .remove(LOCKOUT)
                .commit(),
        )
    }
    override fun replaceCredential(value: PinCredential) = guardUnit { check(prefs.edit().putString(CREDENTIAL, adapter.toJson(value)).commit()) }
    override fun refreshToken() = guard { prefs.getString(REFRESH, null) }
    override fun rotateSession(refreshToken: String, expiresAt: String) = guardUnit {
        check(prefs.edit().putString(REFRESH, refreshToken).putString(REFRESH_EXPIRY, expiresAt).commit())
    }
    override fun failedState() = guard {
        FailedAttemptState(
            consecutive = prefs.getInt(FAILURES, 0),
            lockoutUntil = prefs.getString(LOCKOUT, null)?.let(Instant::parse),
        )
    }
    override fun saveFailedState(value: FailedAttemptState) = guardUnit {
        val edit = prefs.edit().putInt(FAILURES, value.consecutive)
        // A null lockout removes the key, so failedState reads it back as null rather than as a
        // stale instant.
        if (value.lockoutUntil == null) edit.remove(LOCKOUT) else edit.putString(LOCKOUT, value.lockoutUntil.toString())
        check(edit.commit())
    }
    /**
     * This writes a count of zero and removes the lockout.
     */
    override fun resetFailures() = saveFailedState(FailedAttemptState())
    override fun quarantineRefreshToken() = guardUnit {
        // Only the token and its expiry are dropped, and the credential and failure state stay.
        check(prefs.edit().remove(REFRESH).remove(REFRESH_EXPIRY).commit())
    }
    /**
     * clear wipes every key in this file, including the credential.
     */
    override fun logout() = guardUnit { check(prefs.edit().clear().commit()) }

    private fun <T> guard(block: () -> T): T = try {
        block()
    } catch (error: Throwable) {
        throw SecureStorageException(error)
    }
    private fun guardUnit(block: () -> Unit) = guard(block)

    private companion object {
        const val CREDENTIAL = "credential_v1"
        const val REFRESH = "device_refresh_token"
        const val REFRESH_EXPIRY = "device_refresh_expiry"
        const val FAILURES = "failed_attempts"
        const val LOCKOUT = "lockout_until"
    }
}
