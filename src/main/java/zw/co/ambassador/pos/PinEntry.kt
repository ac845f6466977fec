package zw.co.ambassador.pos

import java.time.Instant

/**
 * The state of the PIN prompt: the digits typed so far, the failure and lockout
 * counters, when the current lockout ends, and the message shown. See [PinEntryMachine].
 */
data class PinEntry(
    val digits: String = "",
    val failures: Int = 0,
    val lockouts: Int = 0,
    val lockedUntil: Instant? = null,
    val message: String? = null,
)
