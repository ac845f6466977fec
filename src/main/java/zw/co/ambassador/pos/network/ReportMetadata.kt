/*
 * Groups report timing strings (generation time, data-through point, timezone) with the
 * ReportScope they cover.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReportMetadata(
    val generatedAt: String,
    val dataThrough: String,
    val timezone: String,
    val scope: ReportScope,
)
