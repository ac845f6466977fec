/*
 * Pairs a challenge id with the code entered against that challenge.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class VerifyOtp(val challengeId: String, val code: String)
