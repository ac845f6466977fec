package zw.co.ambassador.pos.domain

/** Result of closing a cashier session. */
data class ClosedShift(
    val sessionId: String,
    val cashUpId: String,
    val eventId: String,
    val deviceSequence: Long,
)
