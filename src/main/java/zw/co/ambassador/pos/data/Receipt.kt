package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * SaleBundle.receipt is nullable, so a sale may have no receipt.
 */
data class Receipt(
    val id: String,
    val saleId: String,
    val shopName: String,
    val receiptNumber: String,
    val issuedAt: Instant,
    val body: String,
)
