/*
 * Holds one closed cashier session's cash reconciliation for JSON, pairing expected and actual
 * cash amounts with their variance and an optional reason and note.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = false)
data class CashVarianceRow(
    val sessionId: String,
    val shopId: String,
    val shopName: String,
    val userId: String,
    val cashierDisplayName: String,
    val closedAt: String,
    val currency: String,
    val expectedCash: BigDecimal,
    val actualCash: BigDecimal,
    val variance: BigDecimal,
    val varianceReason: String?,
    val varianceNote: String?,
)
