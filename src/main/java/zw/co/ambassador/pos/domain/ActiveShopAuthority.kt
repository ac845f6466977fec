/*
 * Decides which of an owner's shops the current user may operate, and keeps the stored operating
 * context pointing at one of them. Owners get every active shop whose license passes canTrade.
 * Staff also need a verified entitlement that is inside its validity window and lists the shop id.
 * restore, switch and reconcile all build on authorizedShops, and switch and reconcile write the
 * context back through the DAO.
 */
package zw.co.ambassador.pos.domain

import zw.co.ambassador.pos.data.AmbassadorDao
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext

class ActiveShopAuthority(
    private val dao: AmbassadorDao,
    private val licenseAuthority: LicenseAuthority,
    private val staffVerifier: StaffEntitlementVerifier,
    private val time: TrustedTime,
) {
    /**
     * Returns the context's active shop only when it exists, belongs to the owner and is ACTIVE.
     * Owners pass straight away; staff need a verified, currently valid entitlement that lists the
     * shop. No license check is made here.
     */
    suspend fun closeOnlyShop(context: OperatingContext): LocalShop? {
        val shopId = context.activeShopId ?: return null
        val shop = dao.shop(shopId) ?: return null
        if (shop.ownerId != context.ownerId || shop.status != "ACTIVE") return null
        if (context.role == "OWNER") return shop
        val entitlement = dao.staffEntitlement(context.ownerId, context.userId) ?: return null
        // The window is half-open: the entitlement is valid at exactly validFrom and expired at
        // exactly validUntil.
        val authorized = staffVerifier.verify(entitlement, context.ownerId, context.userId) &&
            !time.now().isBefore(entitlement.validFrom) && time.now().isBefore(entitlement.validUntil) &&
            entitlement.authorizedShopIds.split(',').contains(shopId)
        return if (authorized) shop else null
    }

    suspend fun authorizedShops(context: OperatingContext): List<LocalShop> {
        val shops = dao.shopsNow(context.ownerId).filter { it.status == "ACTIVE" }
        val license = dao.license()
        if (context.role == "OWNER") {
            return shops.filter {
                licenseAuthority.canTrade(license, context.ownerId, it.id, time.now())
            }
        }
        val entitlement = dao.staffEntitlement(context.ownerId, context.userId) ?: return emptyList()
        if (!staffVerifier.verify(entitlement, context.ownerId, context.userId) ||
            time.now().isBefore(entitlement.validFrom) || !time.now().isBefore(entitlement.validUntil)
        ) return emptyList()
        // Blank tokens are dropped, so "s1,,s2," gives {s1, s2}.
        val allowed = entitlement.authorizedShopIds.split(',').filter { it.isNotBlank() }.toSet()
        return shops.filter {
            it.id in allowed && licenseAuthority.canTrade(license, context.ownerId, it.id, time.now())
        }
    }

    /**
     * Yields null when activeShopId is unset or that shop is no longer authorized.
     */
    suspend fun restore(context: OperatingContext): LocalShop? =
        authorizedShops(context).firstOrNull { it.id == context.activeShopId }

    suspend fun switch(context: OperatingContext, shopId: String): OperatingContext {
        // Throws IllegalArgumentException for a shop the user may not operate, leaving the stored
        // context untouched.
        require(authorizedShops(context).any { it.id == shopId }) { "SHOP is not authorized" }
        return context.copy(activeShopId = shopId, updatedAt = time.now()).also { dao.putContext(it) }
    }

    suspend fun reconcile(context: OperatingContext): OperatingContext {
        val shops = authorizedShops(context)
        // Keep the current shop if still authorized, otherwise fall back to the only one available.
        val active = context.activeShopId?.takeIf { current -> shops.any { it.id == current } }
            ?: shops.singleOrNull()?.id
        val updated = context.copy(activeShopId = active, updatedAt = time.now())
        // The context is persisted only when it differs from the input.
        if (updated != context) dao.putContext(updated)
        return updated
    }
}
