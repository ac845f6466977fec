package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * Shop IDs and roles are each one string; this class neither splits nor checks them.
 */
data class StaffEntitlement(
    val id: String,
    val ownerId: String,
    val userId: String,
    val licenseEntitlementId: String,
    val authorizedShopIds: String,
    val roles: String,
    val issuedAt: Instant,
    val validFrom: Instant,
    val validUntil: Instant,
    val authorityRevision: Int,
    val keyId: String,
    val algorithm: String,
    val version: Int,
    val payload: String,
    val signature: String,
    val fetchedAt: Instant,
)
