package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/** Server-shaped action request. */
@JsonClass(generateAdapter = false)
data class ActionRequestView(
    val id: String,
    val ownerId: String,
    val shopId: String?,
    val targetUserId: String?,
    val type: String,
    val status: String,
    val severity: String,
    val title: String,
    val merchantMessage: String,
    val entityType: String?,
    val entityId: String?,
    val deepLink: String?,
    val sourceType: String?,
    val sourceId: String?,
    val createdAt: String,
    val updatedAt: String,
    val viewedAt: String?,
    val startedAt: String?,
    val resolvedAt: String?,
    val resolutionType: String?,
    val resolutionReferenceId: String?,
    val escalatedAt: String?,
    val escalationReason: String?,
    val merchantName: String,
    val shopName: String?,
    val entityName: String?,
)
