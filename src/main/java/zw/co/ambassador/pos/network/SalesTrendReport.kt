/*
 * Pairs report metadata with a list of TrendBucket entries, and keeps the resolution as a plain
 * String.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SalesTrendReport(
    val metadata: ReportMetadata,
    val resolution: String,
    val buckets: List<TrendBucket>,
)
