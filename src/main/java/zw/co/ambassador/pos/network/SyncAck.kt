/*
 * Carries an acknowledgement for one synced event, with its status, sequence and optional sale or
 * operation ids.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * Both quantities are typed Any?, so each keeps whatever value Moshi decodes from the JSON.
 */
@JsonClass(generateAdapter = false)
data class SyncAck(
    val eventId: String,
    val status: String,
    val saleId: String?,
    val operationId: String?,
    val sequence: Long,
    val reason: String? = null,
    val productId: String? = null,
    val requestedQuantity: Any? = null,
    val availableQuantity: Any? = null
)
