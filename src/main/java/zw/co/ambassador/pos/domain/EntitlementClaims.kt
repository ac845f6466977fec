/*
 * Holds the claims carried in a signed entitlement payload; the snake_case property names are the
 * JSON keys the reflection adapter reads.
 */
package zw.co.ambassador.pos.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EntitlementClaims(
    val entitlement_id: String,
    val owner_id: String,
    val license_period_id: String,
    val price_plan_id: String,
    val valid_from: String,
    val valid_until: String,
    val authorized_shop_ids: List<String>,
    val max_active_shops: Int,
    val issued_at: String,
    val key_id: String,
    val version: Int,
)
