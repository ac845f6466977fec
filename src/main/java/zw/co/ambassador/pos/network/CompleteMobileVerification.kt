/*
 * Moshi JSON model pairing a verification challenge id with its code.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CompleteMobileVerification(
    val challengeId: String,
    val code: String,
)
