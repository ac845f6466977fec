/*
 * Carries a single pin value, held as a String, for Moshi serialization.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SetPinRequest(
    val pin: String,
)
