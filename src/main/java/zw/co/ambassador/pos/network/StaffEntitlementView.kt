/*
 * Holds one staff entitlement from JSON: the shops and roles granted to a user, a validity window
 * kept as strings, and a payload with its signature.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * With codegen off, Moshi needs a reflective or hand-written adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class StaffEntitlementView(
    val entitlementId: String,
    val ownerId: String,
    val userId: String,
    val licenseEntitlementId: String,
    val authorizedShopIds: List<String>,
    val roles: List<String>,
    val issuedAt: String,
    val validFrom: String,
    val validUntil: String,
    val authorityRevision: Int,
    val keyId: String,
    val algorithm: String,
    val version: Int,
    val payload: String,
    val signature: String,
)
