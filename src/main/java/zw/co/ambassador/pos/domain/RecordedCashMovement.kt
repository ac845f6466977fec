/*
 * Pairs a movement identifier with its event identifier and device sequence number.
 */
package zw.co.ambassador.pos.domain

data class RecordedCashMovement(
    val movementId: String,
    val eventId: String,
    val deviceSequence: Long,
)
