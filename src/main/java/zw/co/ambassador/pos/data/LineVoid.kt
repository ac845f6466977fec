package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * One voided draft line; productId may be null, so name and amounts are stored here.
 */
data class LineVoid(
    val id: String,
    val draftId: String,
    val shopId: String,
    val productId: String?,
    val productNameSnapshot: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val lineTotal: BigDecimal,
    val authorisedByUserId: String,
    val deviceId: String,
    val occurredAt: Instant,
    val saleId: String? = null,
)
