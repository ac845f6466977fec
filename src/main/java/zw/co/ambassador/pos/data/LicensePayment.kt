package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Payment for a license quote, with its provider and status.
 */
data class LicensePayment(
    val id: String,
    val ownerId: String?,
    val quoteId: String,
    val provider: String,
    val status: String,
    val amount: BigDecimal,
    val currency: String,
    val payerMobileNumber: String?,
    val requestedAt: Instant,
    val providerReference: String?,
    val failureReason: String?
)
