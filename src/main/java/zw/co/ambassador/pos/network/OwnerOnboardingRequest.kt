package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * Owner onboarding request: an operationId plus the business and shop
 * names.
 */
@JsonClass(generateAdapter = false)
data class OwnerOnboardingRequest(
    val operationId: String,
    val businessName: String,
    val shopName: String,
)
