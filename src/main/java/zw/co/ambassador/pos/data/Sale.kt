package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Equality compares BigDecimal scale, so totals 5.0 and 5.00 make sales unequal.
 */
data class Sale(
    val id: String,
    val shopId: String,
    val status: String,
    val subtotal: BigDecimal,
    val discountTotal: BigDecimal,
    val total: BigDecimal,
    val createdByUserId: String,
    val deviceId: String,
    val occurredAt: Instant,
    val cashierSessionId: String? = null,
    val customerId: String? = null,
    val note: String? = null,
)
