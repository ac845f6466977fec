package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/** One stock movement. resultingQuantity/reference/note/reason/receivedAt/deviceId may be null. */
@JsonClass(generateAdapter = false)
data class MovementView(
    val id: String,
    val shopId: String,
    val productId: String,
    val movementType: String,
    val quantity: String,
    val resultingQuantity: String?,
    val referenceType: String,
    val referenceId: String,
    val reference: String?,
    val note: String?,
    val reason: String?,
    val occurredAt: String,
    val receivedAt: String?,
    val recordedByUserId: String,
    val deviceId: String?,
)
