package zw.co.ambassador.pos

import java.time.Duration
import java.time.Instant
import zw.co.ambassador.pos.security.PinLockout

/**
 * The PIN prompt as a pure state machine: no Android, no clock, no I/O.
 */
object PinEntryMachine {

    const val LENGTH = 6

    /** Five wrong PINs, then a cooling-off window; repeating that doubles it. */
    const val MAX_FAILURES = 5

    /** 2^6 caps the window at ~32 minutes. */
    private const val MAX_DOUBLINGS = 6

    val BASE_LOCKOUT: Duration = Duration.ofSeconds(30L)

    // --- digit entry ------------------------------------------------------

    /**
     * Adding past [LENGTH] is not possible, and neither is adding while locked.
     */
    fun digit(state: PinEntry, digit: Char, now: Instant): PinEntry =
        when {
            !digit.isDigit() -> state
            // The lock ends at exactly lockedUntil, because isAfter is strict.
            isLocked(state, now) -> state
            state.digits.length >= LENGTH -> state
            else -> state.copy(digits = state.digits + digit, message = null)
        }

    fun backspace(state: PinEntry): PinEntry = state.copy(digits = state.digits.dropLast(1))

    fun clear(state: PinEntry): PinEntry = state.copy(digits = "")

    fun submittable(state: PinEntry, now: Instant): Boolean =
        state.digits.length == LENGTH && !isLocked(state, now)

    // --- lockout ----------------------------------------------------------

    fun isLocked(state: PinEntry, now: Instant): Boolean =
        state.lockedUntil?.isAfter(now) == true

    /**
     * Never negative. Whole seconds are truncated, so 1.5s left reads as 1.
     */
    fun remainingSeconds(lockedUntil: Instant?, now: Instant): Long =
        lockedUntil?.let { Duration.between(now, it).seconds.coerceAtLeast(0) } ?: 0

    /** The countdown the prompt shows, or null when there is no live lockout. */
    fun countdownLabel(state: PinEntry, now: Instant): String? =
        if (isLocked(state, now)) "Try again in ${PinLockout.countdown(remainingSeconds(state.lockedUntil, now))}." else null

    /**
     * 30s, 60s, 120s… — doubling for each earlier lockout, up to [MAX_DOUBLINGS] times.
     */
    fun lockoutDuration(lockouts: Int): Duration {
        // Shift is capped at MAX_DOUBLINGS, so lockouts 0, 1, 2 give 30s, 60s, 120s, and 6 or more
        // give 30 × 64 = 1920s (32 min). The cap also keeps the shift and multiplication from
        // overflowing.
        return BASE_LOCKOUT.multipliedBy(1L shl minOf(lockouts, MAX_DOUBLINGS))
    }

    // --- outcomes ---------------------------------------------------------

    /**
     * A wrong PIN: counted locally, and reaching [MAX_FAILURES] resets the count and
     * earns a lockout.
     */
    fun failed(state: PinEntry, now: Instant, message: String): PinEntry {
        val failures = state.failures + 1
        return if (failures >= MAX_FAILURES) {
            // The duration uses the lockout count before this increment, so the first lockout is
            // 30s, not 60s.
            state.copy(
                digits = "",
                failures = 0,
                lockouts = state.lockouts + 1,
                lockedUntil = now.plus(lockoutDuration(state.lockouts)),
                message = message,
            )
        } else {
            state.copy(digits = "", failures = failures, message = message)
        }
    }

    /** Adopts the server's cooling-off window, at least one second long. */
    fun serverLocked(state: PinEntry, now: Instant, retryAfterSeconds: Long, message: String): PinEntry =
        state.copy(
            digits = "",
            failures = 0,
            lockedUntil = now.plusSeconds(retryAfterSeconds.coerceAtLeast(1)),
            message = message,
        )

    /** An error is NOT a counted failure — it must not lock anyone out. */
    fun errored(state: PinEntry, message: String): PinEntry =
        state.copy(digits = "", message = message)

    /**
     * Success also forgets earlier lockouts, so the next lockout starts from 30s again.
     */
    fun succeeded(): PinEntry = PinEntry()
}
