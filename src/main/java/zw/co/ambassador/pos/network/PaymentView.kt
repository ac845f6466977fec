/*
 * Carries one payment tied to a quote, with amount and request time kept as unparsed strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * Moshi generates no code adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class PaymentView(
    val id: String,
    val quoteId: String,
    val amount: String,
    val currency: String,
    val payerMobileNumber: String?,
    val status: String,
    val requestedAt: String,
    val providerReference: String?,
    val failureReason: String?,
)
