/*
 * Both fields are nullable with no defaults, so Kotlin callers must pass each explicitly, even as
 * null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ResolveStockExceptionRequest(
    val resolutionMovementId: String?,
    val resolutionNote: String?,
)
