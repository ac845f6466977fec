/*
 * Records stock operations and physical counts on the device, and talks to the server for
 * authoritative counts, movement history and stock exceptions. The local writers, operate and
 * countStock, first pass authority(), then write a movement or count row and an outbox event
 * stamped with the device's current nextSequence, and finally store the device row with that
 * sequence increased by one. The server-side paths (confirmCount, acknowledge, resolve) call the
 * API and then copy the server's stock exception state into the local table through
 * convergeException. confirmCount expects a StockCountReview from reviewCount, which supplies the
 * operation id and the expected quantity.
 */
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
import zw.co.ambassador.pos.data.StockCount
import zw.co.ambassador.pos.data.StockException
import zw.co.ambassador.pos.data.SyncOutbox
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.AuthoritativeStockCountRequest
import zw.co.ambassador.pos.network.AuthoritativeStockCountResult
import zw.co.ambassador.pos.network.MovementPage
import zw.co.ambassador.pos.network.ResolveStockExceptionRequest
import zw.co.ambassador.pos.network.StockCountPayload
import zw.co.ambassador.pos.network.StockOperationPayload

/**
 * ids makes every operation, movement, count and outbox id, using a random UUID by default. When
 * staffVerifier is null, every SHOP_KEEPER request fails the authority check.
 */
class InventoryRepository(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    private val licenseAuthority: LicenseAuthority,
    private val staffVerifier: StaffEntitlementVerifier?,
    private val time: TrustedTime,
    private val ids: () -> String = { UUID.randomUUID().toString() }
) {
    private val dao = db.dao()
    // Serializes the operation and count payloads into the JSON stored in each outbox row.
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    suspend fun operate(
        quantity: BigDecimal,
        reference: String?,
        note: String?,
        kind: StockOperation,
        reason: String?,
        owner: LocalOwner,
        shop: LocalShop,
        product: LocalProduct,
        context: OperatingContext
    ): StockOperationResult {
        // The quantity is always entered as positive; its sign comes from kind.
        require(quantity > BigDecimal.ZERO)
        validateText(reference, 100)
        validateText(note, 1_000)
        if (kind == StockOperation.ADJUSTMENT_INCREASE || kind == StockOperation.ADJUSTMENT_DECREASE) {
            // Only adjustments need a reason from this fixed set. For other kinds, reason is
            // passed through unchecked.
            require(reason in setOf("CORRECTION", "FOUND_STOCK", "DATA_ENTRY_CORRECTION", "OTHER"))
        }
        val authority = authority(owner, shop, product, context)
        val before = dao.stockNow(shop.id, product.id)
        // Example: DAMAGE of 3 with 10 in stock gives signedQuantity -3, so stockAfter is 7.
        val signedQuantity = if (kind == StockOperation.ADJUSTMENT_DECREASE || kind == StockOperation.DAMAGE || kind == StockOperation.LOSS) {
            quantity.negate()
        } else quantity
        val operationId = ids()
        val movementId = ids()
        val outboxId = ids()
        val createdAt = time.now()
        val movementType = when (kind) {
            StockOperation.RECEIPT -> "STOCK_RECEIPT"
            StockOperation.ADJUSTMENT_INCREASE -> "ADJUSTMENT_INCREASE"
            StockOperation.ADJUSTMENT_DECREASE -> "ADJUSTMENT_DECREASE"
            StockOperation.DAMAGE -> "DAMAGE"
            StockOperation.LOSS -> "LOSS"
        }
        val eventType = when (kind) {
            StockOperation.RECEIPT -> "StockReceived"
            StockOperation.ADJUSTMENT_INCREASE, StockOperation.ADJUSTMENT_DECREASE -> "StockAdjusted"
            StockOperation.DAMAGE -> "StockDamaged"
            StockOperation.LOSS -> "StockLost"
        }
        // The payload carries the unsigned quantity with trailing zeros stripped (2.500 becomes
        // "2.5"). Direction is conveyed by the event type and the INCREASE/DECREASE field. Blank
        // reference or note become null here, but the movement row keeps the raw text.
        val payload = StockOperationPayload(
            operationId, movementId, product.id, quantity.stripTrailingZeros().toPlainString(),
            createdAt.toString(), reference?.ifBlank { null }, note?.ifBlank { null },
            when (kind) {
                StockOperation.ADJUSTMENT_INCREASE -> "INCREASE"
                StockOperation.ADJUSTMENT_DECREASE -> "DECREASE"
                else -> null
            },
            reason
        )
        val stockAfter = before + signedQuantity
        // The movement stores the signed quantity and the running balance after it, tagged PENDING
        // and linked to the operation id.
        dao.putMovement(InventoryMovement(
            movementId, shop.id, product.id, movementType, signedQuantity, "OPERATION", operationId,
            createdAt, context.userId, authority.deviceId, reference, note, reason, stockAfter, null,
            "PENDING"
        ))
        // The event takes the device's current nextSequence, so each event gets the next number in
        // that device's series.
        dao.putOutbox(SyncOutbox(
            outboxId, authority.deviceId, operationId, owner.id, shop.id, eventType,
            moshi.adapter(StockOperationPayload::class.java).toJson(payload), authority.device.nextSequence,
            "PENDING", 0, createdAt, createdAt, null, null, authority.entitlement.id,
            authority.staff?.id
        ))
        // Bumping the stored sequence after the outbox write means the next event gets the
        // following number. Skipping this would reuse the same sequence.
        dao.putDevice(authority.device.copy(nextSequence = authority.device.nextSequence + 1, updatedAt = createdAt))
        // authority.device is the unchanged snapshot, so the returned sequence is the one written
        // to the outbox, not the incremented value.
        return StockOperationResult(
            operationId = operationId,
            movementId = movementId,
            eventId = outboxId,
            sequence = authority.device.nextSequence,
            before = before,
            after = stockAfter
        )
    }

    suspend fun countStock(
        counted: BigDecimal,
        note: String?,
        owner: LocalOwner,
        shop: LocalShop,
        product: LocalProduct,
        context: OperatingContext
    ): StockCountResult {
        // Zero is a valid count, for example an empty shelf. A note may be up to 1000 characters.
        require(counted >= BigDecimal.ZERO); validateText(note, 1000)
        val authority = authority(owner, shop, product, context)
        val before = dao.stockNow(shop.id, product.id)
        val delta = counted - before
        // A correction movement is created only when the count differs from local stock. Example:
        // 12 on record and 9 counted gives delta -3 and a -3 movement. If 12 is counted, there is
        // no movement.
        val countId = ids(); val correctionMovementId = if (delta.compareTo(BigDecimal.ZERO) == 0) null else ids()
        val outboxId = ids(); val at = time.now()
        // Quantities here keep their scale through toPlainString; they are not stripped as in
        // operate.
        val payload = StockCountPayload(countId, correctionMovementId, product.id, before.toPlainString(), counted.toPlainString(), delta.toPlainString(), at.toString(), note?.takeIf(String::isNotBlank))
        // The count row records the sequence of the event that announces it.
        dao.putStockCount(StockCount(countId, shop.id, product.id, before, counted, delta, at, context.userId, authority.deviceId, authority.device.nextSequence, note, correctionMovementId))
        if (correctionMovementId!=null) dao.putMovement(InventoryMovement(correctionMovementId, shop.id, product.id, "STOCK_COUNT_CORRECTION", delta, "STOCK_COUNT", countId, at, context.userId, authority.deviceId, null, note, "COUNT_VARIANCE", before + delta, null, "PENDING"))
        dao.putOutbox(SyncOutbox(outboxId, authority.deviceId, countId, owner.id, shop.id, "StockCounted", moshi.adapter(StockCountPayload::class.java).toJson(payload), authority.device.nextSequence, "PENDING", 0, at, at, null, null, authority.entitlement.id, authority.staff?.id))
        dao.putDevice(authority.device.copy(nextSequence = 1L + authority.device.nextSequence, updatedAt = at))
        // before + delta always equals counted. It is returned as the resulting stock.
        return StockCountResult(countId, correctionMovementId, outboxId, authority.device.nextSequence, before, counted, delta, before + delta)
    }

    // Takes a snapshot of local stock and a fresh operation id without writing anything.
    // confirmCount later sends both back.
    suspend fun reviewCount(shop: LocalShop, product: LocalProduct, physical: BigDecimal): StockCountReview {
        require(product.shopId == shop.id && physical >= BigDecimal.ZERO)
        return StockCountReview(ids(), dao.stockNow(shop.id, product.id), physical)
    }

    suspend fun confirmCount(shop: LocalShop, product: LocalProduct, review: StockCountReview, note: String?): AuthoritativeStockCountResult {
        require(product.shopId == shop.id && review.physicalQuantity >= BigDecimal.ZERO)
        validateText(note, 1000)
        try {
            // The server compares the expected quantity against its own stock, so a stale review
            // is rejected instead of overwriting newer movements.
            return api.authoritativeStockCount(shop.id, product.id, dao.device()?.registeredDeviceId, AuthoritativeStockCountRequest(review.operationId, review.physicalQuantity.toPlainString(), review.expectedCurrentQuantity.toPlainString(), note = note?.ifBlank { null }))
        } catch (exception: HttpException) {
            // A conflict means stock moved since the review; prefer the server's current quantity when it is reported.
            if (exception.code() != 409) throw exception
            val body = exception.response()?.errorBody()?.string().orEmpty()
            // Reads a currentQuantity number, quoted or not, from the error body. If it is missing
            // or does not parse, local stock is used instead.
            val actual = Regex("\"currentQuantity\"\\s*:\\s*\"?(-?[0-9]+(?:\\.[0-9]+)?)").find(body)?.groupValues?.get(1)?.toBigDecimalOrNull() ?: dao.stockNow(shop.id, product.id)
            throw StockChangedSinceReview(actual)
        }
    }

    // Fetches one page of up to 50 movements, starting at cursor when one is given.
    suspend fun refreshHistory(shop: String, product: String?, cursor: String? = null): MovementPage = api.movements(shop, dao.device()?.registeredDeviceId, product, null, cursor, 50)

    // Upserts every OPEN exception the server reports. A missing ownerId falls back to the local
    // owner and throws if there is none. A malformed timestamp or quantity throws, and the
    // remaining items are not stored.
    suspend fun refreshExceptions(shop: String) {
        val device = dao.device()?.registeredDeviceId
        api.stockExceptions(shop, "OPEN", device).forEach { view -> dao.putStockException(StockException(view.id, view.ownerId ?: checkNotNull(dao.owner()?.id), view.shopId, view.productId, view.type, view.status, Instant.parse(view.detectedAt), BigDecimal(view.resultingQuantity), view.triggerEventId, Instant.parse(view.updatedAt))) }
    }

    suspend fun acknowledge(shop: String, id: String) {
        val device = dao.device()?.registeredDeviceId
        api.acknowledgeStockException(shop, id, device)
        // Re-reads the exception from the server so the local row holds the server's
        // acknowledgement details.
        convergeException(shop, id, "ACKNOWLEDGED", device)
    }

    suspend fun resolve(shop: String, id: String, movementId: String?, note: String?) {
        try {
            // The exception must already exist locally, normally from refreshExceptions.
            val local = checkNotNull(dao.stockException(shop, id))
            // The stock must be zero or positive before resolving is attempted.
            check(dao.stockNow(shop, local.productId) >= BigDecimal.ZERO) { "Stock is still negative. Correct the stock before resolving this issue." }
            // With no explicit movement, the latest positive movement for the product is used.
            // This may be null.
            val target = movementId ?: dao.latestPositiveMovement(shop, local.productId)?.id
            api.resolveStockException(shop, id, dao.device()?.registeredDeviceId, ResolveStockExceptionRequest(target, note))
            convergeException(shop, id, "RESOLVED", dao.device()?.registeredDeviceId)
        } catch (exception: HttpException) {
            // A server conflict is reported with the same message as the local negative-stock
            // check.
            if (exception.code() == 409) error("Stock is still negative. Correct the stock before resolving this issue.")
            throw exception
        }
    }

    private suspend fun convergeException(shop: String, id: String, status: String, device: String?) {
        // Looks in the server's list for the target status. The update fails if the id is absent
        // or appears more than once.
        val view = api.stockExceptions(shop, status, device).singleOrNull { it.id == id } ?: error("Stock issue update was not returned by the server")
        // Unlike refreshExceptions, this copies the acknowledgement and resolution fields too.
        dao.putStockException(StockException(view.id, view.ownerId ?: checkNotNull(dao.owner()?.id), view.shopId, view.productId, view.type, view.status, Instant.parse(view.detectedAt), BigDecimal(view.resultingQuantity), view.triggerEventId, Instant.parse(view.updatedAt), view.acknowledgedAt?.let(Instant::parse), view.acknowledgedBy, view.resolvedAt?.let(Instant::parse), view.resolvedBy, view.resolutionMovementId, view.resolutionNote))
    }

    // Gathers and checks everything a local stock write needs. Any failure throws
    // IllegalStateException before anything is written.
    private suspend fun authority(owner: LocalOwner, shop: LocalShop, product: LocalProduct, context: OperatingContext): Authority {
        check(product.shopId == shop.id && context.activeShopId == shop.id) {"Product belongs to another SHOP"}
        val lic = checkNotNull(dao.license())
        check(licenseAuthority.canTrade(lic, owner.id, shop.id, time.now())) {"A valid signed license is required"}
        val staff = if (context.role == "SHOP_KEEPER") dao.staffEntitlement(owner.id, context.userId) else null
        // Only SHOP_KEEPER users need a staff entitlement. It must pass the verifier, now must
        // fall in the window [validFrom, validUntil), and this shop must appear in the
        // comma-separated authorizedShopIds.
        check(context.role != "SHOP_KEEPER" || (staff != null && staffVerifier?.verify(staff, owner.id, context.userId) == true && !time.now().isBefore(staff.validFrom) && time.now().isBefore(staff.validUntil) && shop.id in staff.authorizedShopIds.split(','))) {"Valid staff authority is required"}
        // A device id in the context takes precedence over the registered device id.
        val deviceId = context.deviceId ?: dao.device()?.registeredDeviceId ?: error("Device is not registered")
        val device = checkNotNull(dao.registeredDevice(deviceId)) { "Device state is not initialized" }
        return Authority(lic, staff, device, deviceId)
    }

    // Null passes. Length is counted in UTF-16 chars.
    private fun validateText(text: String?, maxLength: Int) { require(text == null || text.length <= maxLength) }

    // Returns null when the key is missing or its value is not a String.
    private fun Map<String, Any?>.string(key: String) = this[key] as? String
    // Required fields throw when absent. resultingQuantity accepts any type through toString, so
    // 4.5 and "4.5" both parse.
    private fun Map<String, Any?>.exception() = StockException(checkNotNull(string("id")), checkNotNull(string("ownerId")), checkNotNull(string("shopId")), checkNotNull(string("productId")), checkNotNull(string("type")), checkNotNull(string("status")), Instant.parse(checkNotNull(string("detectedAt"))), checkNotNull(this["resultingQuantity"]).toString().toBigDecimal(), checkNotNull(string("triggerEventId")), Instant.parse(checkNotNull(string("updatedAt"))), string("acknowledgedAt")?.let(Instant::parse), string("acknowledgedBy"), string("resolvedAt")?.let(Instant::parse), string("resolvedBy"), string("resolutionMovementId"), string("resolutionNote"))

    // device is the state read before the write. Its nextSequence is the sequence the current
    // event uses.
    private data class Authority(
        val entitlement: LicenseEntitlement,
        val staff: StaffEntitlement?,
        val device: DeviceState,
        val deviceId: String
    )
}
