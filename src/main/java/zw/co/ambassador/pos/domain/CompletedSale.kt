package zw.co.ambassador.pos.domain

import java.math.BigDecimal

/** Result of completing a sale. */
data class CompletedSale(
    val saleId: String,
    val receiptId: String,
    val eventId: String,
    val newStock: BigDecimal,
)
