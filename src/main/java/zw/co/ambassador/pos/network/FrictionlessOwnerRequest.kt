/*
 * Request body carrying operation, installation, mobile and shop details; continuationToken
 * defaults to null when omitted.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class FrictionlessOwnerRequest(
    val operationId: String,
    val installationId: String,
    val mobileNumber: String,
    val businessName: String,
    val shopName: String,
    val continuationToken: String? = null,
)
