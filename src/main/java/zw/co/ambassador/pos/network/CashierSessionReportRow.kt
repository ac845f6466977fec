package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/** One row of the cashier session report. */
@JsonClass(generateAdapter = false)
data class CashierSessionReportRow(
    val sessionId: String,
    val shopId: String,
    val shopName: String,
    val userId: String,
    val cashierDisplayName: String,
    val openedAt: String,
    val closedAt: String?,
    val status: String,
    val currency: String,
    val openingFloat: BigDecimal,
    val cashSales: BigDecimal,
    val payIns: BigDecimal,
    val payOuts: BigDecimal,
    val expectedCash: BigDecimal,
    val actualCash: BigDecimal?,
    val variance: BigDecimal?,
    val varianceReason: String?,
    val varianceNote: String?,
)
