/*
 * Customer payload in which only the name and mobile number must be given, while email, notes and
 * status default to null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerRequest(
    val name: String,
    val mobileNumber: String,
    val email: String? = null,
    val notes: String? = null,
    val status: String? = null
)
