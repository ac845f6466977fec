package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Generated equals uses BigDecimal.equals, so amounts 1.0 and 1.00 differ; syncState defaults to
 * PENDING.
 */
data class CashMovement(
    val id: String,
    val sessionId: String,
    val ownerId: String,
    val shopId: String,
    val type: String,
    val amount: BigDecimal,
    val currency: String,
    val reason: String,
    val note: String?,
    val occurredAt: Instant,
    val userId: String,
    val deviceId: String,
    val eventId: String,
    val deviceSequence: Long,
    val entitlementId: String? = null,
    val staffEntitlementId: String? = null,
    val syncState: String = "PENDING",
)
