package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import java.time.Instant

/** Result of completing a checkout. */
data class CompletedCheckout(
    val saleId: String,
    val receiptId: String,
    val receiptNumber: String,
    val receiptBody: String,
    val eventId: String,
    val total: BigDecimal,
    val method: PaymentMethod,
    val tendered: BigDecimal?,
    val changeDue: BigDecimal?,
    val occurredAt: Instant,
)
