/*
 * Wraps a single mobile number string for a one-time code request.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class OtpRequest(val mobileNumber: String)
