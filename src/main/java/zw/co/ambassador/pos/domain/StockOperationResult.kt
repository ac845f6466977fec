/*
 * Immutable outcome of one stock operation, with quantities before and after, and movement, event
 * and sequence identifiers.
 */
package zw.co.ambassador.pos.domain

import java.math.BigDecimal

data class StockOperationResult(
    val operationId: String,
    val movementId: String,
    val eventId: String,
    val sequence: Long,
    val before: BigDecimal,
    val after: BigDecimal,
)
