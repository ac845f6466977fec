package zw.co.ambassador.pos.domain

import java.time.Instant

/** Outcome of verifying the authorisation for a void. */
sealed interface VoidVerification {
    /**
     * Role is nullable, so callers must handle its absence.
     */
    data class Verified(val userId: String, val role: String?) : VoidVerification
    data object Incorrect : VoidVerification
    /**
     * Carries only when the lock ends; no user is identified.
     */
    data class Locked(val until: Instant) : VoidVerification
    data object RecoveryRequired : VoidVerification
}
