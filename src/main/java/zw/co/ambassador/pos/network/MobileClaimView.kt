/*
 * Moshi-mapped mobile number claim: verifiedAt and revokedAt may be null, and revision is the only
 * numeric field.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MobileClaimView(
    val claimId: String,
    val normalizedMobile: String,
    val status: String,
    val claimedAt: String,
    val verifiedAt: String?,
    val revokedAt: String?,
    val revision: Long,
)
