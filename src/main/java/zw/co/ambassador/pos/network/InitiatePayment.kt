/*
 * Request body to start paying a renewal quote; the payer mobile number is optional.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InitiatePayment(
    val renewalQuoteId: String,
    val payerMobileNumber: String? = null,
)
