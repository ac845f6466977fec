/*
 * Reports a PIN unlock as ready with its credential, incorrect, locked until an instant, or
 * needing recovery.
 */
package zw.co.ambassador.pos.security

import java.time.Instant

/**
 * Outcome of a PIN unlock attempt.
 */
sealed interface UnlockResult {
    data class Ready(val credential: PinCredential) : UnlockResult

    data object Incorrect : UnlockResult

    data class Locked(val until: Instant) : UnlockResult

    data object RecoveryRequired : UnlockResult
}
