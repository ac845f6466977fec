/*
 * JSON payload for opening a cashier session, with the opening float sent as a string.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CashierSessionOpenedPayload(
    val sessionId: String,
    val openingFloat: String,
    val currency: String,
)
