package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * Signed-entitlement document.
 *
 * Carries the entitlement fields together with the signed [payload], its [signature]
 * and the signing [algorithm].
 */
@JsonClass(generateAdapter = false)
data class SignedEntitlementView(
    val entitlementId: String,
    val ownerId: String,
    val licensePeriodId: String,
    val pricePlanId: String,
    val validFrom: String,
    val validUntil: String,
    val authorizedShopIds: List<String>,
    val maxActiveShops: Int,
    val issuedAt: String,
    val keyId: String,
    val version: Int,
    val payload: String,
    val signature: String,
    val algorithm: String,
)
