/*
 * Holds one product's stock in one shop; quantity is a BigDecimal, and lastMovementAt may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = false)
data class StockReportRow(
    val shopId: String,
    val productId: String,
    val productName: String,
    val quantity: BigDecimal,
    val attentionStatus: String,
    val lastMovementAt: String?
)
