/*
 * Describes one row of a stock exception report: a product in a shop, with its type and status as
 * plain strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * The resulting quantity is a BigDecimal, which Moshi cannot read without a registered adapter.
 */
@JsonClass(generateAdapter = false)
data class StockExceptionReportRow(
    val exceptionId: String,
    val shopId: String,
    val productId: String,
    val productName: String,
    val type: String,
    val status: String,
    val resultingQuantity: BigDecimal,
    val detectedAt: String,
    val updatedAt: String,
)
