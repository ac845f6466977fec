/*
 * Pairs report metadata with its list of stock rows for Moshi JSON mapping.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StockReport(
    val metadata: ReportMetadata,
    val stock: List<StockReportRow>
)
