/*
 * Describes one priced line for sync as JSON; quantity and money values travel as strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SyncItem(
    val id: String,
    val productId: String?,
    val productNameSnapshot: String,
    val quantity: String,
    val unitPrice: String,
    val unitCost: String,
    val lineTotal: String,
    val inventoryMovementId: String?,
)
