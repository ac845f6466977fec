package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Acknowledgement and resolution fields default to null, so a newly built exception carries none
 * unless they are passed.
 */
data class StockException(
    val id: String,
    val ownerId: String,
    val shopId: String,
    val productId: String,
    val type: String,
    val status: String,
    val detectedAt: Instant,
    val resultingQuantity: BigDecimal,
    val triggerEventId: String,
    val updatedAt: Instant,
    val acknowledgedAt: Instant? = null,
    val acknowledgedBy: String? = null,
    val resolvedAt: Instant? = null,
    val resolvedBy: String? = null,
    val resolutionMovementId: String? = null,
    val resolutionNote: String? = null,
)
