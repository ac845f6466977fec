package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Data-class equality uses BigDecimal.equals, so quantity 1.0 and 1.00 differ; syncState defaults
 * to ACKNOWLEDGED when omitted.
 */
data class InventoryMovement(
    val id: String,
    val shopId: String,
    val productId: String,
    val movementType: String,
    val quantity: BigDecimal,
    val referenceType: String,
    val referenceId: String,
    val occurredAt: Instant,
    val recordedBy: String,
    val deviceId: String?,
    val reference: String? = null,
    val note: String? = null,
    val reason: String? = null,
    val resultingQuantity: BigDecimal? = null,
    val receivedAt: Instant? = null,
    val syncState: String = "ACKNOWLEDGED"
)
