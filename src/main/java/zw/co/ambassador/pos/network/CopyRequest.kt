/*
 * Holds the destination shop ids and the idempotency key for a copy request.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CopyRequest(
    val destinationShopIds: List<String>,
    val idempotencyKey: String
)
