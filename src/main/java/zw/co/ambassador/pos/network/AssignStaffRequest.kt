package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/** Request body assigning a user to a shop by mobile number. */
@JsonClass(generateAdapter = false)
data class AssignStaffRequest(
    val shopId: String,
    val mobileNumber: String,
    val displayName: String? = null,
)
