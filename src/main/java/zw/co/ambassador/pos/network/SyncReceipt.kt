/*
 * Identifies an issued receipt by id, number and issue time.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SyncReceipt(
    val id: String,
    val receiptNumber: String,
    val issuedAt: String,
)
