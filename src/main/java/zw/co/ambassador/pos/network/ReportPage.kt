/*
 * Generic page of report items sharing one metadata block; nextCursor may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReportPage<T>(
    val metadata: ReportMetadata,
    val items: List<T>,
    val nextCursor: String?,
)
