/*
 * Defines one check for whether a shop may trade at a given instant.
 */
package zw.co.ambassador.pos.domain

import java.time.Instant

import zw.co.ambassador.pos.data.LicenseEntitlement

interface LicenseAuthority {
    /**
     * A null entitlement is allowed, so implementations must choose the result then.
     */
    fun canTrade(
        entitlement: LicenseEntitlement?,
        ownerId: String,
        shopId: String,
        now: Instant
    ): Boolean
}
