/*
 * Moshi-mapped record of one invitation of a mobile number to a shop, where only displayName may
 * be absent.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InvitationView(
    val id: String,
    val ownerId: String,
    val shopId: String,
    val mobileNumber: String,
    val displayName: String?,
    val role: String,
    val status: String,
    val createdAt: String,
)
