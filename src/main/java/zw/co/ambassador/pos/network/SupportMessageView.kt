/*
 * Holds one message in a support conversation, with the actions suggested alongside it.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SupportMessageView(
    val id: String,
    val sender: String,
    val body: String,
    val recommendedActions: List<SupportRecommendedAction> = emptyList(),
    val createdAt: String
)
