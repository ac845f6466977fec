/*
 * Holds one stock movement row of a report; both quantities are parsed as BigDecimal, while
 * resultingQuantity, reason, reference and note may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = false)
data class StockMovementReportRow(
    val movementId: String,
    val shopId: String,
    val productId: String,
    val productName: String,
    val movementType: String,
    val quantity: BigDecimal,
    val resultingQuantity: BigDecimal?,
    val reason: String?,
    val reference: String?,
    val note: String?,
    val occurredAt: String,
    val actorUserId: String
)
