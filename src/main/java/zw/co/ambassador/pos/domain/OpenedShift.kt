/*
 * Groups a session identifier with an event identifier and device sequence number.
 */
package zw.co.ambassador.pos.domain

data class OpenedShift(
    val sessionId: String,
    val eventId: String,
    val deviceSequence: Long,
)
