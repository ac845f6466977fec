/*
 * Allows trading only for a non-null FREE or PAID entitlement that passes the injected verifier
 * for this owner and shop, and whose window contains now, with validFrom inclusive and validUntil
 * exclusive.
 */
package zw.co.ambassador.pos.domain

import java.time.Instant

import zw.co.ambassador.pos.data.LicenseEntitlement

class BackendLicenseVerifier(private val verifier: EntitlementVerifier) : LicenseAuthority {
    override fun canTrade(
        entitlement: LicenseEntitlement?,
        ownerId: String,
        shopId: String,
        now: Instant,
    ): Boolean =
        entitlement != null &&
            entitlement.type in setOf("FREE", "PAID") &&
            verifier.verify(entitlement, ownerId, shopId) &&
            !now.isBefore(entitlement.validFrom) &&
            now.isBefore(entitlement.validUntil)
}
