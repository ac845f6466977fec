/*
 * Describes a completed sale with its line items, payment, receipt and any line voids; all money
 * amounts are carried as strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * Kotlin callers may omit cashierSessionId, customerId, note and voids; voids then becomes an
 * empty list, not null.
 */
@JsonClass(generateAdapter = false)
data class SaleCompletedPayload(
    val saleId: String,
    val cashierSessionId: String? = null,
    val status: String,
    val subtotal: String,
    val discountTotal: String,
    val total: String,
    val createdByUserId: String,
    val items: List<SyncItem>,
    val payment: SyncPayment,
    val receipt: SyncReceipt,
    val customerId: String? = null,
    val note: String? = null,
    val voids: List<SyncLineVoid> = emptyList(),
)
