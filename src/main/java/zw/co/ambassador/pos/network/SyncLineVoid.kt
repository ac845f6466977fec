/*
 * Records one line removed from a draft, with the authorising user and time, for sync as JSON.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SyncLineVoid(
    val id: String,
    val draftId: String,
    val productId: String?,
    val productNameSnapshot: String,
    val quantity: String,
    val unitPrice: String,
    val lineTotal: String,
    val authorisedByUserId: String,
    val occurredAt: String,
)
