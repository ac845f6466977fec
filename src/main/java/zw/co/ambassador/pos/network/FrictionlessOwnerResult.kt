/*
 * Holds the flat result of a frictionless owner claim: IDs, license period and status, and the
 * issued access and refresh tokens, all strings except expiresInSeconds.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi code generation builds no adapter for this class, and
 * outcome is CREATED unless one is given.
 */
@JsonClass(generateAdapter = false)
data class FrictionlessOwnerResult(
    val operationId: String,
    val userId: String,
    val ownerId: String,
    val shopId: String,
    val licenseAccountId: String,
    val licensePeriodId: String,
    val entitlementId: String,
    val deviceId: String,
    val installationId: String,
    val claimStatus: String,
    val licenseType: String,
    val licenseStatus: String,
    val validFrom: String,
    val validUntil: String,
    val currency: String,
    val accessToken: String,
    val tokenType: String,
    val expiresInSeconds: Long,
    val refreshToken: String,
    val refreshTokenExpiresAt: String,
    val outcome: String = "CREATED",
)
