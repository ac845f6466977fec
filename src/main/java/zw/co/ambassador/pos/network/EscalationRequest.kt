/*
 * Carries the body of an escalation call; reason may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EscalationRequest(
    val reason: String?,
)
