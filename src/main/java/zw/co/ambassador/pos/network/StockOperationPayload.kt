/*
 * Describes one stock movement for JSON, keeping quantity and time as strings; the last four
 * fields default to null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StockOperationPayload(
    val operationId: String,
    val movementId: String,
    val productId: String,
    val quantity: String,
    val occurredAt: String,
    val reference: String? = null,
    val note: String? = null,
    val direction: String? = null,
    val reason: String? = null
)
