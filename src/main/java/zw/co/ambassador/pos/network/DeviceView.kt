/*
 * Holds a device record as read by Moshi; trustedAt, lastSeenAt and both refresh-token fields may
 * be null, and no codegen adapter is generated.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DeviceView(
    val id: String,
    val ownerId: String,
    val userId: String,
    val installationId: String,
    val status: String,
    val trustedAt: String?,
    val lastSeenAt: String?,
    val localCredentialEnrollmentEligible: Boolean,
    val refreshToken: String?,
    val refreshTokenExpiresAt: String?,
)
