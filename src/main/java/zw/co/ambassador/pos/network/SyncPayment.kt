/*
 * One payment entry for sync; tendered and changeDue are optional and default to null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SyncPayment(
    val id: String,
    val paymentMethod: String,
    val amount: String,
    val tendered: String? = null,
    val changeDue: String? = null,
)
