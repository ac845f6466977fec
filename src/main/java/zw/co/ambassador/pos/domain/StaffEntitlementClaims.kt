/*
 * Mirrors the JSON body of a signed staff entitlement; property names serve as the JSON keys, and
 * the verifier checks every field against the stored record.
 */
package zw.co.ambassador.pos.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StaffEntitlementClaims(
    val staff_entitlement_id: String,
    val owner_id: String,
    val user_id: String,
    val license_entitlement_id: String,
    val authorized_shop_ids: List<String>,
    val roles: List<String>,
    val valid_from: String,
    val valid_until: String,
    val authority_revision: Int,
    val issued_at: String,
    val key_id: String,
    val version: Int,
)
