/*
 * Describes one action suggested in a support message; the shop and entity ids may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SupportRecommendedAction(
    val type: String,
    val shopId: String?,
    val entityId: String?
)
