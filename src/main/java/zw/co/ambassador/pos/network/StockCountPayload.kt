/*
 * Carries one stock count, with its system, counted and variance quantities kept as strings rather
 * than numbers.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * The correction movement id may be null.
 */
@JsonClass(generateAdapter = false)
data class StockCountPayload(
    val countId: String,
    val correctionMovementId: String?,
    val productId: String,
    val systemQuantityAtCount: String,
    val countedQuantity: String,
    val variance: String,
    val occurredAt: String,
    val note: String? = null,
)
