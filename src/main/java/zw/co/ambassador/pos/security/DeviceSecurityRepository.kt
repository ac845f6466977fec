/*
 * Keeps a device's PIN credential and lock state, verifying PINs offline through the engine or
 * online through the API, and keeps the device session token fresh. Enrollment stores a credential
 * with a refresh token and unlocks. Both unlock paths check the failed-attempt state before
 * verifying, and most online sign-in failures fall back to the local check. The unlocked flag,
 * PIN-change window, background time and last refresh time are volatile fields shared across
 * calls. Refreshes run one at a time under a mutex, and logout clears every field and the stored
 * data.
 */
package zw.co.ambassador.pos.security

import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

import zw.co.ambassador.pos.data.AmbassadorDao
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.DeviceRefreshRequest
import zw.co.ambassador.pos.network.DeviceView
import zw.co.ambassador.pos.network.PinLoginRequest
import zw.co.ambassador.pos.network.SetPinRequest

class DeviceSecurityRepository(
    private val store: CredentialStore,
    private val session: SessionStore,
    private val api: AmbassadorApi,
    private val dao: AmbassadorDao,
    private val engine: PinCredentialEngine = PinCredentialEngine(),
    private val attempts: FailedAttemptPolicy = FailedAttemptPolicy(),
    private val clock: Clock = Clock.systemUTC(),
    private val pepper: PinPepper? = null,
) {
    /**
     * In memory only: a new instance starts locked whatever is stored.
     */
    @Volatile private var unlocked = false
    /**
     * End of the window opened by authorizePinChange; null means no change is allowed.
     */
    @Volatile private var changeAuthorizedUntil: Instant? = null
    @Volatile private var backgroundedAt: Instant? = null
    @Volatile private var refreshedAt: Instant? = null
    private val refreshLock = Mutex()
    fun enrollment(): PinCredential? = store.credential()
    fun isUnlocked(): Boolean = unlocked
    fun lock() { unlocked = false }
    fun backgrounded() { backgroundedAt = clock.instant() }
    fun foregrounded() {
        // Five minutes or more in the background locks the device: backgrounded at 10:00:00 and
        // foregrounded at 10:05:00 locks, at 10:04:59 it does not.
        backgroundedAt?.let { if (Duration.between(it, clock.instant()) >= Duration.ofMinutes(5)) lock() }
        // Cleared so a repeated foregrounded call cannot lock again from an old timestamp.
        backgroundedAt = null
    }
    fun enroll(pin: CharArray, userId: String, ownerId: String, installationId: String, device: DeviceView) {
        // Enrollment throws IllegalStateException unless the device is active and eligible, and
        // unless it carries both a refresh token and its expiry.
        check(device.status == "ACTIVE" && device.localCredentialEnrollmentEligible)
        val refreshToken = checkNotNull(device.refreshToken)
        val expiresAt = checkNotNull(device.refreshTokenExpiresAt)
        val credential = engine.create(pin, userId, ownerId, installationId, device.id)
        store.enroll(credential, refreshToken, expiresAt)
        unlocked = true
    }
    fun unlock(pin: CharArray): UnlockResult {
        val now = clock.instant()
        // Unreadable attempt state cannot be trusted to enforce lockout, so it leads to recovery
        // rather than verification.
        val state = try { store.failedState() } catch (_: SecureStorageException) { return UnlockResult.RecoveryRequired }
        // Relies on the policy only reporting blocked when lockoutUntil is set; otherwise
        // checkNotNull throws.
        if (attempts.blocked(state, now)) return UnlockResult.Locked(checkNotNull(state.lockoutUntil))
        val loaded = try { store.credential() } catch (_: Throwable) { return UnlockResult.RecoveryRequired } ?: return UnlockResult.RecoveryRequired
        when (engine.verify(pin, loaded)) {
            PinVerification.INCORRECT -> {
                // The failure is saved before returning, so repeated wrong PINs move toward the
                // policy's lockout even if the app is killed.
                val next = attempts.failure(state, now); store.saveFailedState(next)
                return next.lockoutUntil?.let(UnlockResult::Locked) ?: UnlockResult.Incorrect
            }
            PinVerification.RECOVERY_REQUIRED -> return UnlockResult.RecoveryRequired
            PinVerification.VALID -> Unit
        }
        // A legacy credential is rebuilt from the now-verified PIN. If migration or storage fails,
        // the result is recovery and the failure count is not reset.
        val migrated = if (loaded.credentialVersion == PinCredential.LEGACY_VERSION) try {
            val next = checkNotNull(engine.migrate(pin, loaded, now)); store.replaceCredential(next); next
        } catch (_: Throwable) { return UnlockResult.RecoveryRequired } else loaded
        // Resetting failures happens only after a valid PIN, and after any migration.
        store.resetFailures(); session.userId = loaded.userId; unlocked = true
        return UnlockResult.Ready(migrated)
    }

    suspend fun unlockOnline(pin: CharArray, mobile: String): UnlockResult {
        val now = clock.instant()
        val state = try { store.failedState() } catch (_: SecureStorageException) { return UnlockResult.RecoveryRequired }
        if (attempts.blocked(state, now)) return UnlockResult.Locked(checkNotNull(state.lockoutUntil))
        val loaded = try { store.credential() } catch (_: Throwable) { return UnlockResult.RecoveryRequired } ?: return UnlockResult.RecoveryRequired
        val online = try {
            api.pinLogin(PinLoginRequest(mobile.trim(), String(pin), session.installationId))
        } catch (error: Throwable) {
            // Rethrown so coroutine cancellation is not treated as a sign-in failure or sent down
            // the offline fallback.
            if (error is CancellationException) throw error
            return when (val failure = PinSignInFailure.of(error)) {
                is PinSignInFailure.WrongPin -> {
                    val next = attempts.failure(state, now); store.saveFailedState(next)
                    next.lockoutUntil?.let(UnlockResult::Locked) ?: UnlockResult.Incorrect
                }
                is PinSignInFailure.Locked -> UnlockResult.Locked(now.plusSeconds(failure.retryAfterSeconds))
                is PinSignInFailure.PinNotSet -> {
                    // The server has no PIN for this user, so the cached credential decides. On
                    // success the PIN is pushed to the server.
                    val cached = unlock(pin)
                    // After a successful local unlock, try to register the PIN with the server.
                    if (cached is UnlockResult.Ready) registerAfterLocalUnlock(pin)
                    cached
                }
                else -> unlock(pin) // other failures fall back to the cached credential
            }
        }
        // A server login for a different user than the enrolled credential is not accepted.
        if (online.userId != loaded.userId) return UnlockResult.RecoveryRequired
        session.update(online.accessToken, online.userId)
        // The server accepted this PIN. If it no longer matches the cached hash, the local
        // credential is rebuilt with the same identity fields so offline unlock follows the
        // server's PIN.
        val matchesCached = engine.verify(pin, loaded) == PinVerification.VALID
        val credential = if (matchesCached) loaded else try {
            engine.create(pin, loaded.userId, loaded.ownerId, loaded.installationId, loaded.backendDeviceId, now)
                .also(store::replaceCredential)
        } catch (_: Throwable) { return UnlockResult.RecoveryRequired }
        store.resetFailures(); unlocked = true
        return UnlockResult.Ready(credential)
    }

    /**
     * Refreshes first so that setPin has a current access token. The refresh result is ignored and
     * the PIN is sent even if the refresh failed.
     */
    private suspend fun registerAfterLocalUnlock(pin: CharArray) {
        try {
            refresh()
            api.setPin(SetPinRequest(String(pin)))
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Registration is best effort; other failures are ignored.
        }
    }
    /**
     * A correct current PIN opens a 120-second window for completePinChange. Wrong PINs here do
     * not count toward lockout.
     */
    fun authorizePinChange(current: CharArray): Boolean { val ok = store.credential()?.let { engine.verify(current, it) == PinVerification.VALID } == true; if (ok) changeAuthorizedUntil = clock.instant().plusSeconds(120); return ok }
    /**
     * The window must still be strictly open, and it is consumed after one successful change, so
     * each change needs a fresh authorization.
     */
    fun completePinChange(newPin: CharArray): Boolean { val until = changeAuthorizedUntil ?: return false; if (!until.isAfter(clock.instant())) return false; val old = store.credential() ?: return false; store.replaceCredential(engine.create(newPin, old.userId, old.ownerId, old.installationId, old.backendDeviceId)); changeAuthorizedUntil = null; return true }
    /** Single-flight refresh; a refresh done within [REFRESH_REUSE] is reused. */
    suspend fun refresh(): RefreshResult = refreshLock.withLock {
        val last = refreshedAt
        // A refresh that stamped refreshedAt at 12:00:00 is reused by a call at 12:00:20 without
        // network access. A call at 12:00:30 refreshes again, as does any call after the token was
        // quarantined.
        if (last != null && Duration.between(last, clock.instant()) < REFRESH_REUSE && store.refreshToken() != null) {
            return@withLock RefreshResult.UPDATED
        }
        refreshNow().also {
            // Only UPDATED is stamped, so failed or revoked results are retried on the next call.
            if (it == RefreshResult.UPDATED) refreshedAt = clock.instant()
        }
    }

    private suspend fun refreshNow(): RefreshResult {
        val current = store.credential() ?: return RefreshResult.DEVICE_SESSION_INVALID
        val token = store.refreshToken() ?: return RefreshResult.DEVICE_SESSION_INVALID
        try {
            val refreshed = api.deviceRefresh(DeviceRefreshRequest(current.backendDeviceId, token))
            // The response must be for the same device and user, or the session is treated as
            // invalid.
            if (refreshed.deviceId != current.backendDeviceId || refreshed.userId != current.userId) return RefreshResult.DEVICE_SESSION_INVALID
            // The rotated token is stored before the trust check, so a revoked result still
            // quarantines the newest token.
            store.rotateSession(refreshed.refreshToken, refreshed.refreshTokenExpiresAt)
            session.update(refreshed.accessToken, refreshed.userId)
            val device = api.deviceTrust(refreshed.deviceId)
            if (device.status == "REVOKED") { store.quarantineRefreshToken(); lock(); return RefreshResult.DEVICE_REVOKED }
            return RefreshResult.UPDATED
        }
        catch (_: IOException) { return RefreshResult.NETWORK_UNAVAILABLE }
        catch (error: HttpException) {
            // A 401 means the server rejected the refresh token, so it is quarantined. Other HTTP
            // codes leave it for a later retry.
            if (error.code() == 401) {
                store.quarantineRefreshToken()
                return RefreshResult.DEVICE_SESSION_INVALID
            }
            return RefreshResult.FAILED
        }
        catch (error: CancellationException) { throw error }
        catch (_: Throwable) { return RefreshResult.FAILED }
    }
    /**
     * Locks first, then drops the change window and refresh stamp so no reuse or PIN change
     * survives logout, and then deletes the stored credential, the pepper and the session.
     */
    fun logout() { lock(); changeAuthorizedUntil = null; refreshedAt = null; store.logout(); pepper?.delete(); session.clearSession() }

    companion object {
        /**
         * The window in which refresh treats a completed refresh as still current.
         */
        private val REFRESH_REUSE: Duration = Duration.ofSeconds(30)
    }
}
