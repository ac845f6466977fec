/*
 * Describes the outcome of a copy: the operation id, source entity and shop, overall status,
 * idempotency key and per-destination results.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CopyResult(
    val operationId: String,
    val entityType: String,
    val sourceEntityId: String,
    val sourceShopId: String,
    val status: String,
    val idempotencyKey: String,
    val destinations: List<CopyDestinationResult>
)
