package zw.co.ambassador.pos.data

import java.math.BigDecimal

/**
 * Tendered and changeDue default to null when a caller omits them.
 */
data class SalePayment(
    val id: String,
    val saleId: String,
    val paymentMethod: String,
    val amount: BigDecimal,
    val tendered: BigDecimal? = null,
    val changeDue: BigDecimal? = null,
)
