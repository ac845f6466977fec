/*
 * Pairs report metadata with a list of SalesSummaryRow totals, each carrying its own currency.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SalesSummaryReport(
    val metadata: ReportMetadata,
    val totals: List<SalesSummaryRow>,
)
