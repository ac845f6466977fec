/*
 * Holds one row of sales totals for a single currency: gross amount, transaction count, quantity
 * sold and average sale value. Amounts use BigDecimal, while the count is a whole Long.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = false)
data class SalesSummaryRow(
    val currency: String,
    val grossSalesAmount: BigDecimal,
    val transactionCount: Long,
    val quantitySold: BigDecimal,
    val averageSaleValue: BigDecimal,
)
