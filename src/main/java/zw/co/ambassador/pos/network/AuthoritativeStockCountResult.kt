/*
 * Holds one stock count result decoded from JSON; quantities and variance stay strings, and note,
 * userId, correctionMovementId and exceptionResolution may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter false, Moshi codegen emits no adapter here, so decoding relies on a
 * reflective or registered one.
 */
@JsonClass(generateAdapter = false)
data class AuthoritativeStockCountResult(
    val id: String,
    val operationId: String,
    val ownerId: String,
    val shopId: String,
    val productId: String,
    val systemQuantityAtCount: String,
    val countedQuantity: String,
    val variance: String,
    val resultingQuantity: String,
    val reason: String,
    val note: String?,
    val userId: String?,
    val performedByRole: String,
    val performedFrom: String,
    val receivedAt: String,
    val correctionMovementId: String?,
    val exceptionResolution: ExceptionResolutionView?,
)
