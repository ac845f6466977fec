/*
 * JSON payload for closing a cashier session: counted cash travels as a string, and the variance
 * reason and note default to null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CashierSessionClosedPayload(
    val cashUpId: String,
    val sessionId: String,
    val actualCash: String,
    val varianceReason: String? = null,
    val varianceNote: String? = null,
)
