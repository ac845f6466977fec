/*
 * Scope description: a type string plus the list of shop ids covered.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReportScope(
    val type: String,
    val shopIds: List<String>,
)
