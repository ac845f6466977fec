/*
 * Immutable outcome of one stock count: quantities, variance, and identifiers for the count, event
 * and sequence.
 */
package zw.co.ambassador.pos.domain

import java.math.BigDecimal

data class StockCountResult(
    val countId: String,
    val correctionMovementId: String?,
    val eventId: String,
    val sequence: Long,
    val systemQuantityAtCount: BigDecimal,
    val countedQuantity: BigDecimal,
    val variance: BigDecimal,
    val after: BigDecimal,
)
