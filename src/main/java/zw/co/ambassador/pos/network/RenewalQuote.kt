package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * A priced renewal quote for a period, with its [lineItems].
 * Money amounts are decimal strings in [currency].
 */
@JsonClass(generateAdapter = false)
data class RenewalQuote(
    val id: String,
    val pricePlanId: String,
    val periodFrom: String,
    val periodUntil: String,
    val currency: String,
    val total: String,
    val status: String,
    val createdAt: String,
    val expiresAt: String,
    val lineItems: List<QuoteLine>,
)
