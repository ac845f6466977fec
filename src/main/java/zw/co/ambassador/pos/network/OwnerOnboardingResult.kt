package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * The setup snapshot returned by owner onboarding: the created ids and
 * the licence type, status, validity window and currency.
 */
@JsonClass(generateAdapter = false)
data class OwnerOnboardingResult(
    val operationId: String,
    val ownerId: String,
    val shopId: String,
    val licenseAccountId: String,
    val licensePeriodId: String,
    val entitlementId: String,
    val licenseType: String,
    val licenseStatus: String,
    val validFrom: String,
    val validUntil: String,
    val currency: String,
)
