/*
 * Persists the PIN credential, the device refresh token with its expiry, and the failed-attempt
 * count with its lockout end.
 */
package zw.co.ambassador.pos.security

interface CredentialStore {
    fun credential(): PinCredential?
    fun enroll(value: PinCredential, refreshToken: String, expiresAt: String)
    fun replaceCredential(value: PinCredential)
    fun refreshToken(): String?
    fun rotateSession(refreshToken: String, expiresAt: String)
    fun failedState(): FailedAttemptState
    fun saveFailedState(value: FailedAttemptState)
    fun resetFailures()
    fun quarantineRefreshToken()
    fun logout()
}
