/*
 * Sends a mobile number, PIN and installation id as one JSON login body.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PinLoginRequest(
    val mobileNumber: String,
    val pin: String,
    val installationId: String,
)
