/*
 * Moshi-mapped verification challenge carrying its id, expiry time and correlation reference, all
 * as required strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MobileVerificationChallenge(
    val challengeId: String,
    val expiresAt: String,
    val correlationReference: String,
)
