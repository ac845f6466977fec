/*
 * Request body carrying a device id together with its refresh token.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DeviceRefreshRequest(
    val deviceId: String,
    val refreshToken: String
)
