/*
 * Describes one support conversation parsed from JSON, with the merchant, shop and action it
 * concerns and its list of messages.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * handoffSummary is an empty map when no value is given.
 */
@JsonClass(generateAdapter = false)
data class SupportConversationView(
    val id: String,
    val actionRequestId: String,
    val mode: String,
    val state: String,
    val merchantName: String,
    val shopName: String?,
    val entityName: String?,
    val actionType: String,
    val messages: List<SupportMessageView>,
    val createdAt: String,
    val updatedAt: String,
    val handoffSummary: Map<String, Any> = emptyMap()
)
