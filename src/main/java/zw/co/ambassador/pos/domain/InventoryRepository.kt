package zw.co.ambassador.pos.domain

import androidx.room.withTransaction
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import retrofit2.HttpException
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.DeviceState
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LicenseEntitlement
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.StaffEntitlement
import zw.co.ambassador.pos.data.StockException
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.AuthoritativeStockCountRequest
import zw.co.ambassador.pos.network.AuthoritativeStockCountResult
import zw.co.ambassador.pos.network.MovementPage
import zw.co.ambassador.pos.network.ResolveStockExceptionRequest

class InventoryRepository(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    private val licenseAuthority: LicenseAuthority,
    private val staffVerifier: StaffEntitlementVerifier?,
    private val time: TrustedTime,
    private val ids: () -> String = { UUID.randomUUID().toString() }
) {
    private val dao = db.dao()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // Authority is checked first. Then quantity, reason and text limits are checked before
    // anything is sent. The server call and the local write share one Room transaction.
    suspend fun operate(owner: LocalOwner, shop: LocalShop, product: LocalProduct, context: OperatingContext, kind: StockOperation, quantity: BigDecimal, reason: String? = null, reference: String? = null, note: String? = null): StockOperationResult = db.withTransaction {
        val a = authority(owner, shop, product, context)
        require(quantity >= BigDecimal.ZERO) { "Operation quantity cannot be negative" }
        require(kind == StockOperation.RECEIVE || reason == null) { "Operation reason is only valid for receive" }
        validateText(reference, 128); validateText(note, 1000)
        // RECEIVE and RETURNED_FROM_CUSTOMER add stock and every other kind removes it, so a SALE
        // of 3 is sent as "-3". toPlainString keeps it out of exponent form, so 1E+3 is sent as
        // "1000".
        val signed = when (kind) { StockOperation.RECEIVE, StockOperation.RETURNED_FROM_CUSTOMER -> quantity; StockOperation.SALE, StockOperation.CONSUMPTION, StockOperation.RETURNED_TO_SUPPLIER, StockOperation.DAMAGE, StockOperation.THEFT -> quantity.negate() }
        val operationId = ids()
        val request = StockOperationRequest(operationId, kind.name, signed.toPlainString(), null, reason, reference?.ifBlank { null }, note?.ifBlank { null })
        val view = api.stockOperation(shop.id, product.id, a.deviceId, request)
        val existing = dao.eventByOperation(operationId)
        // The stored movement takes its quantities and times from the server's reply, not from the
        // local request. It reuses an existing event's trigger when one is recorded for this
        // operation.
        dao.saveMovement(InventoryMovement("movement:$operationId", operationId, owner.id, shop.id, product.id, kind.name, view.changeQuantity.toBigDecimal(), view.reportedCurrentQuantity?.toBigDecimal(), view.resultingQuantity.toBigDecimal(), reason, reference?.ifBlank { null }, note?.ifBlank { null }, context.userId, a.deviceId, existing?.triggerEventId ?: currentConfigurationEventId(owner.id, shop.id, a.device), Instant.parse(view.occurredAt), Instant.parse(view.createdAt), ConvergenceState.SYNCED))
        StockOperationResult(view.changeQuantity.toBigDecimal(), view.resultingQuantity.toBigDecimal())
    }

    suspend fun count(owner: LocalOwner, shop: LocalShop, product: LocalProduct, context: OperatingContext, counted: BigDecimal, note: String?): StockCountResult = db.withTransaction {
        val a = authority(owner, shop, product, context)
        require(counted >= BigDecimal.ZERO) { "Counted quantity cannot be negative" }
        validateText(note, 1000)
        val expected = dao.stockNow(shop.id, product.id)
        api.authoritativeStockCount(shop.id, product.id, a.deviceId, AuthoritativeStockCountRequest(ids(), counted.toPlainString(), expected.toPlainString(), note = note?.ifBlank { null }))
        StockCountResult(expected, counted)
    }

    // Captures a fresh operation id and the current local stock as the expected quantity.
    suspend fun reviewCount(shop: LocalShop, product: LocalProduct, physical: BigDecimal): StockCountReview {
        require(product.shopId == shop.id && physical >= BigDecimal.ZERO)
        return StockCountReview(ids(), dao.stockNow(shop.id, product.id), physical)
    }

    // Sends the operation id and expected quantity captured at review time, so a retry of the same
    // review carries the same id.
    suspend fun confirmCount(shop: LocalShop, product: LocalProduct, review: StockCountReview, note: String?): AuthoritativeStockCountResult {
        require(product.shopId == shop.id && review.physicalQuantity >= BigDecimal.ZERO)
        validateText(note, 1000)
        try {
            return api.authoritativeStockCount(shop.id, product.id, dao.device()?.registeredDeviceId, AuthoritativeStockCountRequest(review.operationId, review.physicalQuantity.toPlainString(), review.expectedCurrentQuantity.toPlainString(), note = note?.ifBlank { null }))
        } catch (exception: HttpException) {
            // A conflict means stock moved since the review; prefer the server's current quantity when it is reported.
            if (exception.code() != 409) throw exception
            val body = exception.response()?.errorBody()?.string().orEmpty()
            // Accepts the quantity quoted or bare, for example "currentQuantity":"12.5" gives
            // 12.5. If it is absent or unparsable, the local stock is used instead.
            val actual = Regex("\"currentQuantity\"\\s*:\\s*\"?(-?[0-9]+(?:\\.[0-9]+)?)").find(body)?.groupValues?.get(1)?.toBigDecimalOrNull() ?: dao.stockNow(shop.id, product.id)
            throw StockChangedSinceReview(actual)
        }
    }

    // Pages hold at most 50 movements, and cursor null starts from the first page.
    suspend fun refreshHistory(shop: String, product: String?, cursor: String? = null): MovementPage = api.movements(shop, dao.device()?.registeredDeviceId, product, null, cursor, 50)

    suspend fun refreshExceptions(shop: String) {
        val device = dao.device()?.registeredDeviceId
        // Only OPEN issues are fetched. A missing ownerId falls back to the stored owner and
        // throws if none is stored.
        api.stockExceptions(shop, "OPEN", device).forEach { view -> dao.putStockException(StockException(view.id, view.ownerId ?: checkNotNull(dao.owner()?.id), view.shopId, view.productId, view.type, view.status, Instant.parse(view.detectedAt), BigDecimal(view.resultingQuantity), view.triggerEventId, Instant.parse(view.updatedAt))) }
    }

    suspend fun acknowledge(shop: String, id: String) {
        val device = dao.device()?.registeredDeviceId
        api.acknowledgeStockException(shop, id, device)
        // Re-reads the issue in its new status from the server so the local copy matches the
        // server's fields.
        convergeException(shop, id, "ACKNOWLEDGED", device)
    }

    suspend fun resolve(shop: String, id: String, movementId: String?, note: String?) {
        try {
            val local = checkNotNull(dao.stockException(shop, id))
            // Refuses locally before any server call while stock is below zero. A 409 from the
            // server gets the same message.
            check(dao.stockNow(shop, local.productId) >= BigDecimal.ZERO) { "Stock is still negative. Correct the stock before resolving this issue." }
            // With no movement given, the latest positive movement for the product is used. It may
            // be null.
            val target = movementId ?: dao.latestPositiveMovement(shop, local.productId)?.id
            api.resolveStockException(shop, id, dao.device()?.registeredDeviceId, ResolveStockExceptionRequest(target, note))
            convergeException(shop, id, "RESOLVED", dao.device()?.registeredDeviceId)
        } catch (exception: HttpException) {
            if (exception.code() == 409) error("Stock is still negative. Correct the stock before resolving this issue.")
            throw exception
        }
    }

    private suspend fun convergeException(shop: String, id: String, status: String, device: String?) {
        // singleOrNull fails both when the id is missing and when it appears more than once.
        val view = api.stockExceptions(shop, status, device).singleOrNull { it.id == id } ?: error("Stock issue update was not returned by the server")
        dao.putStockException(StockException(view.id, view.ownerId ?: checkNotNull(dao.owner()?.id), view.shopId, view.productId, view.type, view.status, Instant.parse(view.detectedAt), BigDecimal(view.resultingQuantity), view.triggerEventId, Instant.parse(view.updatedAt), view.acknowledgedAt?.let(Instant::parse), view.acknowledgedBy, view.resolvedAt?.let(Instant::parse), view.resolvedBy, view.resolutionMovementId, view.resolutionNote))
    }

    private suspend fun authority(owner: LocalOwner, shop: LocalShop, product: LocalProduct, context: OperatingContext): Authority {
        check(product.shopId == shop.id && context.activeShopId == shop.id) {"Product belongs to another SHOP"}
        val lic = checkNotNull(dao.license())
        check(licenseAuthority.canTrade(lic, owner.id, shop.id, time.now())) {"A valid signed license is required"}
        val staff = if (context.role == "SHOP_KEEPER") dao.staffEntitlement(owner.id, context.userId) else null
        // Only SHOP_KEEPER is checked. It needs a stored entitlement, a verifier present that
        // returns true, validFrom reached (inclusive), validUntil not yet reached (exclusive), and
        // this shop id in the comma-separated list, matched exactly.
        check(context.role != "SHOP_KEEPER" || (staff != null && staffVerifier?.verify(staff, owner.id, context.userId) == true && !time.now().isBefore(staff.validFrom) && time.now().isBefore(staff.validUntil) && shop.id in staff.authorizedShopIds.split(','))) {"Valid staff authority is required"}
        // A device id given in the context takes precedence over the registered one.
        val deviceId = context.deviceId ?: dao.device()?.registeredDeviceId ?: error("Device is not registered")
        val device = checkNotNull(dao.registeredDevice(deviceId)) { "Device state is not initialized" }
        return Authority(lic, staff, device, deviceId)
    }

    // Null passes. Length counts UTF-16 chars.
    private fun validateText(v: String?, max: Int) { require(v == null || v.length <= max) }

    // Returns null when the key is absent or not a String.
    private fun Map<String, Any?>.s(n: String) = this[n] as? String
    private fun Map<String, Any?>.exception() = StockException(checkNotNull(s("id")), checkNotNull(s("ownerId")), checkNotNull(s("shopId")), checkNotNull(s("productId")), checkNotNull(s("type")), checkNotNull(s("status")), Instant.parse(checkNotNull(s("detectedAt"))), checkNotNull(this["resultingQuantity"]).toString().toBigDecimal(), checkNotNull(s("triggerEventId")), Instant.parse(checkNotNull(s("updatedAt"))), s("acknowledgedAt")?.let(Instant::parse), s("acknowledgedBy"), s("resolvedAt")?.let(Instant::parse), s("resolvedBy"), s("resolutionMovementId"), s("resolutionNote"))

    private data class Authority(
        val entitlement: LicenseEntitlement,
        val staff: StaffEntitlement?,
        val device: DeviceState,
        val deviceId: String
    )
}
