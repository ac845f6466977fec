/*
 * Sends a quantity and time as strings, with an optional nullable device id.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StockRequest(
    val quantity: String,
    val occurredAt: String,
    val deviceId: String?
)
