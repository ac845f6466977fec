/*
 * Request body holding only the installation id of the device.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DeviceRequest(
    val installationId: String
)
