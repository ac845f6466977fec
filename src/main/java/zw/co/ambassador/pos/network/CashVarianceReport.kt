/*
 * Holds cash variance report metadata, summary totals and rows, plus an optional nextCursor
 * string.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CashVarianceReport(
    val metadata: ReportMetadata,
    val totals: List<VarianceSummary>,
    val items: List<CashVarianceRow>,
    val nextCursor: String?,
)
