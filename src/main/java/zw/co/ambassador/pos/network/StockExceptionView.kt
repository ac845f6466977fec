/*
 * Holds one stock exception parsed from JSON, keeping quantity and timestamps as raw strings;
 * ownerId plus the acknowledgement and resolution fields default to null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi codegen writes no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class StockExceptionView(
    val id: String,
    val ownerId: String? = null,
    val shopId: String,
    val productId: String,
    val type: String,
    val status: String,
    val detectedAt: String,
    val resultingQuantity: String,
    val triggerEventId: String,
    val updatedAt: String,
    val acknowledgedAt: String? = null,
    val acknowledgedBy: String? = null,
    val resolvedAt: String? = null,
    val resolvedBy: String? = null,
    val resolutionMovementId: String? = null,
    val resolutionNote: String? = null
)
