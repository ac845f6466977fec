package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/** Request body for an inventory adjustment. */
@JsonClass(generateAdapter = false)
data class AdjustmentRequest(
    val operationId: String,
    val movementId: String,
    val productId: String,
    val direction: String,
    val quantity: String,
    val reason: String,
    val occurredAt: String,
    val note: String? = null,
)
