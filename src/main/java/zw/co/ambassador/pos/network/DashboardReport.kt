/*
 * Dashboard report payload combining its metadata, three Long counts, and two lists holding sales
 * amounts and cash variance summaries.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DashboardReport(
    val metadata: ReportMetadata,
    val salesAmount: List<CurrencyAmount>,
    val transactionCount: Long,
    val stockAttentionCount: Long,
    val openCashierShiftCount: Long,
    val cashVarianceSummary: List<VarianceSummary>
)
