/*
 * Holds one stock count for a product, with the system quantity, counted quantity and variance as
 * strings, a timestamp and an optional correction movement.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * The note defaults to null, so callers may leave it out.
 */
@JsonClass(generateAdapter = false)
data class CountRequest(
    val countId: String,
    val correctionMovementId: String?,
    val productId: String,
    val systemQuantityAtCount: String,
    val countedQuantity: String,
    val variance: String,
    val occurredAt: String,
    val note: String? = null
)
