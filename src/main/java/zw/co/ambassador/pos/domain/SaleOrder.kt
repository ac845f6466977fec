/*
 * Carries a sale's lines and totals plus an optional customer id, note and draft id.
 */
package zw.co.ambassador.pos.domain

import java.math.BigDecimal

data class SaleOrder(
    val lines: List<SaleLine>,
    val subtotal: BigDecimal,
    val discountTotal: BigDecimal,
    val total: BigDecimal,
    val customerId: String? = null,
    val note: String? = null,
    val draftId: String? = null,
)
