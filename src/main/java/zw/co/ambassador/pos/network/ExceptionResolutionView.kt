/*
 * Holds an exception resolution's id and status; resolvedAt and resolutionReason may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ExceptionResolutionView(
    val id: String,
    val status: String,
    val resolvedAt: String?,
    val resolutionReason: String?,
)
