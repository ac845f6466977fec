package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Variance is stored as given, not computed from the two quantities. New counts start with
 * syncState "PENDING".
 */
data class StockCount(
    val id: String,
    val shopId: String,
    val productId: String,
    val systemQuantityAtCount: BigDecimal,
    val countedQuantity: BigDecimal,
    val variance: BigDecimal,
    val occurredAt: Instant,
    val userId: String,
    val deviceId: String,
    val deviceSequence: Long,
    val note: String?,
    val correctionMovementId: String?,
    val syncState: String = "PENDING",
)
