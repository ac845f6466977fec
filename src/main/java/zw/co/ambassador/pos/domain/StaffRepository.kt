/*
 * Builds a user's operating context for the point-of-sale device from the cloud API and mirrors it
 * into the local database. refreshSession drives the flow: it loads active shops, settles on one
 * owner, registers the device, caches products and seed stock, decides the role and, for shop
 * keepers, verifies a signed staff entitlement through refreshEntitlement. The assignment methods
 * call the API directly.
 */
package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import java.time.Instant
import java.util.concurrent.CancellationException
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.DeviceState
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.StaffEntitlement
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.AssignStaffRequest
import zw.co.ambassador.pos.network.AssignmentResult
import zw.co.ambassador.pos.network.AssignmentView
import zw.co.ambassador.pos.network.DeviceRequest
import zw.co.ambassador.pos.security.SecureSessionStore

class StaffRepository(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    private val verifier: StaffEntitlementVerifier,
    private val time: TrustedTime,
    private val session: SecureSessionStore
) {
    suspend fun refreshSession(userId:String): OperatingContext {
        val shops = api.myShops().filter{it.status=="ACTIVE"}
        if (shops.isEmpty()) throw IllegalStateException("No authorized active SHOPs")
        val owners = shops.map{it.ownerId}.distinct()
        // Shops from two or more owners are rejected rather than guessed at.
        if (owners.size != 1) throw IllegalStateException("Select an OWNER context")
        val ownerId = owners.single()
        val previousOwner = db.dao().owner()
        // Called with the stored and new owner ids before any shop, product or device rows are
        // written for the new owner.
        TenantCacheSwitcher(db).prepare(previousOwner?.id, ownerId)
        shops.forEach {
            db.dao().putShop(LocalShop(it.id,it.ownerId,it.name,it.status,Instant.parse(it.createdAt)))
        }
        val installationId = session.installationIdFor(userId)
        // A device not yet stored starts with no registered id; the registered id and pairing time
        // are then set by copy.
        val cachedDevice = db.dao().device(installationId) ?: DeviceState(installationId,null,1,time.now())
        val device = api.registerDevice(ownerId, DeviceRequest(installationId))
        db.dao().putDevice(cachedDevice.copy(registeredDeviceId=device.id, pairedAt=time.now()))
        shops.forEach { shop ->
            api.products(shop.id, device.id).forEach { product ->
                db.dao().putProduct(LocalProduct(product.id,product.shopId,product.name,BigDecimal(product.sellingPrice),
                    BigDecimal(product.costPrice),product.barcode,product.sku,product.status,product.version,ownerId=ownerId))
                // Seed stock from the cloud only when no local movements exist yet
                if (db.dao().movementCount(shop.id, product.id) == 0) {
                    val stock = api.stock(shop.id, product.id, device.id)
                    // The id is built from the shop and product ids, and later refreshes skip
                    // seeding once any movement is counted.
                    db.dao().putMovement(InventoryMovement("cloud-stock-${shop.id}-${product.id}", shop.id, product.id,
                        "CLOUD_PROJECTION", BigDecimal(stock.quantity), "CLOUD_PROJECTION", product.id, time.now(),
                        userId, device.id))
                }
            }
        }
        // A failed owner lookup means the user operates as a shop keeper
        val owner = try {
            api.owner(ownerId)
        } catch (e: Throwable) {
            // Cancellation is rethrown so it still stops the refresh; any other failure becomes
            // null and selects SHOP_KEEPER.
            if (e is CancellationException) throw e
            null
        }
        val role = if (owner != null) OperatingRole.OWNER else OperatingRole.SHOP_KEEPER
        if (owner != null) db.dao().putOwner(LocalOwner(owner.id,userId,owner.displayName,owner.primaryMobile,
            owner.status,Instant.parse(owner.createdAt)))
        else if (db.dao().owner()?.id != ownerId)
            // The placeholder is written only when the stored owner differs from ownerId, so an
            // existing row for this owner is kept.
            db.dao().putOwner(LocalOwner(ownerId, "", "SHOP_KEEPER OWNER CONTEXT", "", "ACTIVE", time.now()))
        if (role == OperatingRole.SHOP_KEEPER)
            // Passing the active shop ids makes refreshEntitlement throw if the signed shop list
            // differs from what myShops returned.
            refreshEntitlement(ownerId, userId, shops.map{it.id}.toSet())
        val saved = db.dao().context(userId)
        // The saved shop is kept only if it is still among the active shops; otherwise no shop is
        // selected.
        val selected = saved?.activeShopId?.takeIf{id -> shops.any{it.id == id}}
        return OperatingContext(userId, ownerId, role.name, selected, time.now(), device.id).also {
            db.dao().putContext(it)
        }
    }

    /**
     * Any failed check throws before anything is saved.
     */
    suspend fun refreshEntitlement(
        ownerId:String,
        userId:String,
        backendShopIds:Set<String>? = null
    ) : StaffEntitlement {
        val remote = api.staffEntitlement(ownerId)
        // Shop ids and roles are sorted before joining, so equal sets always give the same
        // comma-separated string.
        val entitlement = StaffEntitlement(remote.entitlementId, remote.ownerId, remote.userId,
            remote.licenseEntitlementId, remote.authorizedShopIds.sorted().joinToString(","),
            remote.roles.sorted().joinToString(","), Instant.parse(remote.issuedAt),
            Instant.parse(remote.validFrom), Instant.parse(remote.validUntil), remote.authorityRevision,
            remote.keyId, remote.algorithm, remote.version, remote.payload,
            remote.signature, time.now())
        if (!verifier.verify(entitlement, ownerId, userId))
            throw IllegalStateException("Staff entitlement signature or authority is invalid")
        if (backendShopIds != null && backendShopIds != remote.authorizedShopIds.toSet())
            throw IllegalStateException("Authorized SHOP sources disagree")
        val current = db.dao().staffEntitlement(ownerId, userId)
        // Equal revisions pass and lower ones are refused: with 5 stored, remote 4 throws while 5
        // or 6 is saved.
        if (current != null && entitlement.authorityRevision < current.authorityRevision)
            throw IllegalStateException("Stale staff authority revision")
        db.dao().putStaffEntitlement(entitlement)
        return entitlement
    }

    /**
     * Nothing from these calls is cached locally.
     */
    suspend fun assign(ownerId:String, shopId:String, mobile:String, displayName:String="Sample Staff"): AssignmentResult =
        api.assign(ownerId, AssignStaffRequest(shopId, mobile, displayName))

    suspend fun assignments(ownerId:String): List<AssignmentView> = api.assignments(ownerId)
    suspend fun revoke(ownerId:String, assignmentId:String): AssignmentView = api.revoke(ownerId, assignmentId)
}
