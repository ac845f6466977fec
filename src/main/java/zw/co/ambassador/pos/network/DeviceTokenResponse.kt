/*
 * Token response in which the access token's lifetime is given in relative seconds, while the
 * refresh token's expiry arrives as an unparsed string.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DeviceTokenResponse(
    val accessToken: String,
    val tokenType: String,
    val expiresInSeconds: Long,
    val userId: String,
    val deviceId: String,
    val refreshToken: String,
    val refreshTokenExpiresAt: String
)
