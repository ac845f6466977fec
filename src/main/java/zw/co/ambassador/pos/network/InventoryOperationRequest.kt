/*
 * Describes one inventory movement to send: quantity and occurredAt are strings, and reference,
 * note and reason may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InventoryOperationRequest(
    val operationId: String,
    val movementId: String,
    val productId: String,
    val quantity: String,
    val occurredAt: String,
    val reference: String? = null,
    val note: String? = null,
    val reason: String? = null,
)
