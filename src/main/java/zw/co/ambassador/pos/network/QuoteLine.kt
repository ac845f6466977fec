/*
 * One priced line of a renewal quote, held in RenewalQuote.lineItems.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * The amount is a decimal string in the parent quote's currency.
 */
@JsonClass(generateAdapter = false)
data class QuoteLine(
    val billingItemId: String,
    val shopId: String?,
    val type: String,
    val description: String,
    val amount: String,
)
