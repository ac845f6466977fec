/*
 * Counts consecutive wrong PINs and derives a lockout end, and blocked is true only while that end
 * lies after now.
 */
package zw.co.ambassador.pos.security

import java.time.Duration
import java.time.Instant

class FailedAttemptPolicy {
    fun failure(previous: FailedAttemptState, now: Instant): FailedAttemptState {
        val count = previous.consecutive + 1
        // Checked from highest down, failures one to four add no lockout and the fifth locks for
        // 30 seconds.
        val delay = when {
            count >= 10 -> Duration.ofMinutes(10)
            count >= 8 -> Duration.ofMinutes(2)
            count >= 5 -> Duration.ofSeconds(30)
            else -> Duration.ZERO
        }
        return FailedAttemptState(count, if (delay.isZero) null else now.plus(delay))
    }
    fun blocked(state: FailedAttemptState, now: Instant) = state.lockoutUntil?.isAfter(now) == true
}
