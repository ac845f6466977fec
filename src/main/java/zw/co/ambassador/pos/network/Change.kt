/*
 * Moshi JSON record of one change to an entity: its cursor, operation, untyped payload and time.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class Change(
    val cursor: Long,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: Map<String, Any?>,
    val occurredAt: String,
)
