/*
 * Pairs the report metadata with its list of stock exception rows.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StockExceptionsReport(
    val metadata: ReportMetadata,
    val exceptions: List<StockExceptionReportRow>
)
