/*
 * Synchronizes this device's Room database with the server in two directions: pending outbox
 * events are pushed one at a time, then licensing and shop change pages are pulled. Upload decodes
 * each outbox payload into a typed class chosen by event type, checks that the server's
 * acknowledgement matches the event's id, aggregate and sequence, and then marks both the outbox
 * row and the local record as acknowledged. Any failure is recorded on the outbox row and
 * rethrown, so one failing event stops the rest of the batch. Download reads each scope's cursor
 * from its checkpoint, fetches a page, and hands it with the scope to a step object run inside a
 * transaction; applyChange turns a single loosely typed change map into a local entity.
 */
package zw.co.ambassador.pos.sync

import androidx.room.withTransaction
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import retrofit2.HttpException
import zw.co.ambassador.pos.data.AmbassadorDao
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.CashMovement
import zw.co.ambassador.pos.data.CashierSession
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.Sale
import zw.co.ambassador.pos.data.StockCount
import zw.co.ambassador.pos.data.StockException
import zw.co.ambassador.pos.data.SyncOutbox
import zw.co.ambassador.pos.domain.ActiveShopAuthority
import zw.co.ambassador.pos.domain.LicensingRepository
import zw.co.ambassador.pos.domain.StaffRepository
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.CashMovementPayload
import zw.co.ambassador.pos.network.CashierSessionClosedPayload
import zw.co.ambassador.pos.network.CashierSessionOpenedPayload
import zw.co.ambassador.pos.network.Change
import zw.co.ambassador.pos.network.SaleCompletedPayload
import zw.co.ambassador.pos.network.StockCountPayload
import zw.co.ambassador.pos.network.StockOperationPayload
import zw.co.ambassador.pos.network.SyncUpload
import zw.co.ambassador.pos.security.RefreshResult
import zw.co.ambassador.pos.security.SecureSessionStore

/**
 * Licensing, staff, session and shop authority are optional, but downloadChanges calls
 * checkNotNull on licensing, staff or shopAuthority as soon as a change needs one of them. Without
 * a session, download works without a user context.
 */
class SyncEngine(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    internal val clock: Clock = Clock.systemUTC(),
    private val licensing: LicensingRepository? = null,
    private val staff: StaffRepository? = null,
    private val session: SecureSessionStore? = null,
    private val shopAuthority: ActiveShopAuthority? = null,
    private val refreshSession: suspend () -> RefreshResult = RefreshUpdatedStep(),
) {
    /**
     * Kept internal, like clock, so the step objects that receive this engine can reach the DAO
     * from within the module.
     */
    internal val dao = db.dao()
    /**
     * The reflective Kotlin adapter factory lets Moshi build payload data classes through their
     * constructors; this instance is only used to decode outbox payloads.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * The RefreshResult is ignored. An exception from any step ends the call, so a failed upload
     * means no changes are downloaded in that pass.
     */
    suspend fun synchronize() {
        refreshSession()
        uploadPending()
        downloadChanges()
    }

    @Suppress("CyclomaticComplexMethod")
    suspend fun uploadPending() {
        // Each event is stamped as sending with the clock's current instant before any decoding,
        // so a crash mid-attempt still leaves a record of the attempt.
        for (event in dao.pending()) {
            dao.sending(event.eventId, clock.instant())
            try {
                // An unknown type, or a payload Moshi decodes to null (caught by checkNotNull in
                // the upload call), throws into the generic handler below, which records a retry.
                val typed = when (event.eventType) {
                    "SaleCompleted" -> moshi.adapter(SaleCompletedPayload::class.java).fromJson(event.payload)
                    "CashierSessionOpened" -> moshi.adapter(CashierSessionOpenedPayload::class.java).fromJson(event.payload)
                    "CashierSessionClosed" -> moshi.adapter(CashierSessionClosedPayload::class.java).fromJson(event.payload)
                    "StockCounted" -> moshi.adapter(StockCountPayload::class.java).fromJson(event.payload)
                    "CashPaidOut", "CashPaidIn" -> moshi.adapter(CashMovementPayload::class.java).fromJson(event.payload)
                    "StockAdjusted", "StockReceived", "StockLost", "StockDamaged" -> moshi.adapter(StockOperationPayload::class.java).fromJson(event.payload)
                    else -> error("Unsupported event ${event.eventType}")
                }
                // Every type starting with "Cash" gets 2, and that prefix includes
                // CashierSessionOpened and CashierSessionClosed. Other events get 2 only for a
                // sale with a cashierSessionId. For example, StockCounted is not a
                // SaleCompletedPayload, so the safe cast yields null and the result is 1.
                val deploymentMode = when (event.eventType.startsWith("Cash")) {
                    true -> 2
                    else -> if ((typed as? SaleCompletedPayload)?.cashierSessionId == null) 1 else 2
                }
                val acknowledgement = api.upload(SyncUpload(
                    event.eventId, event.deviceId, event.ownerId, event.shopId, event.sequence,
                    event.eventType, event.occurredAt.toString(), deploymentMode,
                    event.entitlementId, event.staffEntitlementId, checkNotNull(typed)
                ))
                // The server echoes a sale by saleId and every other operation by operationId.
                // Either way, it must equal the outbox aggregate id.
                val acknowledgedId = if (event.eventType == "SaleCompleted") acknowledgement.saleId else acknowledgement.operationId
                // A mismatch in any of the three fields is treated like a transport failure, so
                // the event is retried rather than acknowledged.
                if (acknowledgement.eventId != event.eventId ||
                    acknowledgedId != event.aggregateId ||
                    acknowledgement.sequence != event.sequence
                ) error("Invalid sync acknowledgement")
                // This is the only rejection handled as a business outcome, and only for sales.
                // Any other REJECTED status falls through to the status check and is retried.
                if (acknowledgement.status == "REJECTED" &&
                    acknowledgement.reason == "INSUFFICIENT_STOCK" &&
                    event.eventType == "SaleCompleted"
                ) {
                    // The rejection step and the new exception row commit together, so a failure
                    // in either leaves neither in place.
                    db.withTransaction {
                        RejectInsufficientStockStep(this@SyncEngine, event, acknowledgement)()
                        // The product is taken from the server's productId, or otherwise from the
                        // first sale item with a product id. A sale missing locally throws inside
                        // the transaction, which ends up as a retry. A missing available quantity
                        // is stored as 0.
                        dao.putStockException(
                            StockException(
                                UUID.randomUUID().toString(), event.ownerId, event.shopId,
                                checkNotNull(acknowledgement.productId ?: requireNotNull(
                                    dao.sale(event.aggregateId)
                                ) { "The synchronized sale is missing" }
                                    .items.firstNotNullOfOrNull { it.productId }),
                                "SALE_EXCEPTION", "ACTION_REQUIRED", Instant.now(),
                                BigDecimal(acknowledgement.availableQuantity?.toString() ?: "0"), event.eventId, Instant.now()
                            )
                        )
                    }
                    // This is rethrown untouched by the handler below, so the outbox row gets no
                    // retry or failure mark from here, and the loop stops.
                    throw TerminalSyncRejection("Sale not accepted. Stock was no longer available when this device synchronized. Available now: ${acknowledgement.availableQuantity ?: "unknown"}.")
                }
                // DUPLICATE counts as success, so a resend of an event the server already stored
                // converges like a fresh one.
                if (acknowledgement.status != "PROCESSED" && acknowledgement.status != "DUPLICATE") {
                    error("Event was not durably processed: ${acknowledgement.status}")
                }
                // The outbox row is acknowledged before the per-type record. A
                // StockOperationPayload converges by its movement id; any other unmatched type
                // gets only the outbox acknowledgement.
                dao.acknowledgeOutbox(event.eventId)
                // Sales are acknowledged by their aggregate id. Stock operations are converged by
                // the payload's movement id, not the aggregate id.
                when (event.eventType) {
                    "SaleCompleted" -> dao.acknowledged(event.aggregateId)
                    "CashierSessionOpened", "CashierSessionClosed" -> dao.acknowledgeSessionSync(event.aggregateId)
                    "CashPaidOut", "CashPaidIn" -> dao.acknowledgeCashMovement(event.aggregateId)
                    "StockCounted" -> dao.acknowledgeCount(event.aggregateId)
                    else -> (typed as? StockOperationPayload)?.let { dao.convergeMovement(it.movementId, null, null) }
                }
            } catch (exception: CancellationException) {
                // Coroutine cancellation surfaces as this exception type. It is rethrown before
                // the generic handler so that cancelling does not count as a failed attempt.
                throw exception
            } catch (exception: TerminalSyncRejection) {
                // Terminal rejections have already done their own bookkeeping, so no retry is
                // recorded.
                throw exception
            } catch (exception: Throwable) {
                // The error body is read only once, because later checks need it. It is empty for
                // anything that is not an HTTP error.
                val errorBody = (exception as? HttpException)?.response()?.errorBody()?.string().orEmpty()
                // Thanks to short-circuiting, rejectPhantomSession runs only for a 409 on a
                // shift-open event whose body names an already-open session. If it returns false,
                // handling continues to the generic retry below.
                if (
                    exception is HttpException && exception.code() == 409 &&
                    event.eventType == "CashierSessionOpened" &&
                    errorBody.contains("CASHIER_SESSION_ALREADY_OPEN") &&
                    rejectPhantomSession(event)
                ) {
                    throw TerminalSyncRejection(
                        "This shift was not opened because another shift is already open for this user."
                    )
                }
                // A sequence conflict is marked failed with a fixed code instead of being
                // scheduled for retry.
                if (exception is HttpException && exception.code() == 409 &&
                    errorBody.contains("DEVICE_SEQUENCE_CONFLICT")
                ) {
                    dao.failed(event.eventId, "DEVICE_SEQUENCE_CONFLICT")
                } else {
                    // The stored reason prefers the server body, then the exception message, then
                    // the class name, and is cut to 500 characters.
                    val message = errorBody.ifBlank { exception.message ?: exception.javaClass.simpleName }
                    dao.retry(event.eventId, message.take(500))
                }
                // Rethrowing ends the loop, so every later pending event waits for the next
                // synchronize.
                throw exception
            }
        }
    }

    // Discards a locally opened, still pending shift that has no cash movements or sales.
    private suspend fun rejectPhantomSession(event: SyncOutbox): Boolean {
        // A shift counts as discardable only while it is still open and pending, was opened by
        // this exact event, has no close event, and has neither cash movements nor sales.
        val phantomSession = dao.cashierSession(event.aggregateId)
        if (
            phantomSession?.status != "OPEN" ||
            phantomSession.syncState != "PENDING" ||
            phantomSession.openEventId != event.eventId ||
            phantomSession.closeEventId != null ||
            dao.cashMovementCount(phantomSession.id) != 0 ||
            dao.sessionSaleCount(phantomSession.id) != 0
        ) {
            // Returning false leaves the session untouched, and the caller then records an
            // ordinary retry.
            return false
        }
        // The discard runs as a single transaction through the step object.
        db.withTransaction(RejectPhantomSessionStep(this, phantomSession, event))
        return true
    }

    /**
     * With no owner row there is nothing to scope cursors by, so download does nothing.
     */
    suspend fun downloadChanges() {
        val owner = dao.owner() ?: return
        val authenticatedUserId = session?.userId
        var context = authenticatedUserId?.let { dao.context(it) }
        val licenceScope = "owner:${owner.id}:licensing"
        // A missing checkpoint starts at cursor 0. The licensing page is requested with a null
        // shop id.
        val licenceCursor = dao.checkpoint(licenceScope)?.nextCursor ?: 0
        val licenceResponse = api.changes(owner.id, null, licenceCursor)
        // This branch also runs when there is no session or no context, because a null role is not
        // SHOP_KEEPER.
        if (context?.role != "SHOP_KEEPER") {
            val changesLicence = licenceResponse.changes.any { it.entityType == "LICENSE_ENTITLEMENT" }
            if (changesLicence) {
                checkNotNull(licensing) { "Licensing change cannot be applied" }
                    .refreshEntitlement(owner.id, null)
            }
        }
        // For a shop keeper, a staff entitlement change refreshes that user's authority and then
        // reconciles the context, which can change the active shop chosen below.
        if (authenticatedUserId != null && context?.role == "SHOP_KEEPER" && licenceResponse.changes.any { it.entityType == "STAFF_ENTITLEMENT" }) {
            checkNotNull(staff) { "Staff authority change cannot be applied" }
                .refreshEntitlement(owner.id, authenticatedUserId)
            context = checkNotNull(shopAuthority).reconcile(context)
        }
        // The licensing page is committed before shop selection, so it is kept even when no shop
        // is found.
        db.withTransaction(LicensingPageCheckpoint(licenceResponse, this, licenceScope))
        // The context's active shop wins if it exists locally. Otherwise the DAO's default shop is
        // used, and with neither, download stops.
        val shop = context?.activeShopId?.let { dao.shop(it) } ?: dao.shop() ?: return
        // Cursors are tracked separately for each owner and shop pair.
        val shopScope = "owner:${owner.id}:shop:${shop.id}"
        val shopCursor = dao.checkpoint(shopScope)?.nextCursor ?: 0
        val operationalChanges = api.changes(owner.id, shop.id, shopCursor)
        db.withTransaction(ShopPageCheckpoint(operationalChanges, this, shopScope))
    }

    internal suspend fun applyChange(change: Change) {
        // A cursor of zero or below throws, since a stored change must carry a positive cursor.
        check(change.cursor > 0)
        when (change.entityType) {
            "PRODUCT" -> dao.putProduct(change.payload.product())
            "CUSTOMER" -> dao.putCustomer(change.payload.customer())
            // The server's own movements supersede the stock projected for that product when it was
            // seeded, so the projection goes before they are counted.
            "INVENTORY_MOVEMENT" -> change.payload.movement().let {
                dao.clearStockProjection(it.shopId, it.productId)
                dao.putMovement(it)
            }
            "SALE" -> change.payload.applySale()
            "CASHIER_SESSION" -> change.payload.applyCashierSession()
            "CASH_MOVEMENT" -> change.payload.applyCashMovement()
            "STOCK_COUNT" -> dao.putStockCount(change.payload.stockCount())
            "STOCK_EXCEPTION" -> dao.putStockException(change.payload.stockException())
            "LICENSE_ENTITLEMENT", "STAFF_ENTITLEMENT", "SHOP", "ACTION_REQUEST" -> Unit
            else -> error("Unsupported change entity ${change.entityType}")
        }
    }

    /**
     * Returns null when the value is absent or is not a string.
     */
    private fun Map<String, Any?>.string(name: String) = this[name] as? String
    private fun Map<String, Any?>.required(name: String) = checkNotNull(string(name)) { "Missing $name" }
    /**
     * Any Number is accepted and truncated, so 3.0 becomes 3.
     */
    private fun Map<String, Any?>.long(name: String) = (this[name] as? Number ?: error("Missing $name")).toLong()
    /**
     * Numbers go through toString to avoid binary rounding. For example, a Double 12.5 becomes
     * 12.5, while 12.0 keeps the scale of "12.0".
     */
    private fun Map<String, Any?>.decimal(name: String) = when (val value = this[name]) {
        is String -> value.toBigDecimal()
        is Number -> value.toString().toBigDecimal()
        else -> error("Missing $name")
    }
    /**
     * Accepts an ISO-8601 string or epoch milliseconds.
     */
    private fun Map<String, Any?>.instant(name: String) = when (val value = this[name]) {
        is String -> Instant.parse(value)
        is Number -> Instant.ofEpochMilli(value.toLong())
        else -> error("Missing $name")
    }
    /**
     * Unlike instant, an absent value gives null. A value of any other type counts as malformed,
     * not missing.
     */
    private fun Map<String, Any?>.optionalInstant(name: String): Instant? = when (val value = this[name]) {
        null -> null
        is String -> Instant.parse(value)
        is Number -> Instant.ofEpochMilli(value.toLong())
        else -> error("Malformed $name")
    }

    /**
     * Keys are converted to strings so the same helpers work on the nested map. A missing or
     * non-map provenance gives null.
     */
    private fun Map<String, Any?>.provenance(): Map<String, Any?>? =
        (this["provenance"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }

    private suspend fun Map<String, Any?>.product(): LocalProduct {
        val provenance = provenance()
        return LocalProduct(required("id"), required("shopId"), required("name"),
            decimal("sellingPrice"), decimal("costPrice"), string("barcode"), string("sku"),
            required("status"), long("version"), string("createdAt")?.let(Instant::parse),
            string("updatedAt")?.let(Instant::parse), provenance?.string("copiedFromEntityId"), provenance?.string("copiedFromShopId"), provenance?.string("copiedAt")?.let(Instant::parse), provenance?.string("copiedByUserId"), provenance?.string("copyOperationId"),
            string("ownerId") ?: checkNotNull(dao.owner()?.id) { "Missing owner context" })
    }

    private suspend fun Map<String, Any?>.customer(): LocalCustomer {
        val provenance = provenance()
        // Unlike products, customers require both timestamps.
        return LocalCustomer(required("id"), required("shopId"), required("name"),
            required("mobileNumber"), string("email"), string("notes"), required("status"),
            long("version"), Instant.parse(required("createdAt")), Instant.parse(required("updatedAt")), provenance?.string("copiedFromEntityId"), provenance?.string("copiedFromShopId"), provenance?.string("copiedAt")?.let(Instant::parse), provenance?.string("copiedByUserId"), provenance?.string("copyOperationId"),
            string("ownerId") ?: checkNotNull(dao.owner()?.id) { "Missing owner context" })
    }

    private suspend fun Map<String, Any?>.movement(): InventoryMovement {
        val existing = dao.movement(required("id"))
        val incoming = InventoryMovement(required("id"), required("shopId"), required("productId"),
            required("movementType"), decimal("quantity"), required("referenceType"),
            required("referenceId"), Instant.parse(required("occurredAt")), required("recordedByUserId"),
            string("deviceId"),
            string("reference"), string("note"), string("reason"),
            this["resultingQuantity"]?.let { decimal("resultingQuantity") },
            string("receivedAt")?.let(Instant::parse), "ACKNOWLEDGED")
        // Quantities are compared with compareTo, so 2.0 and 2.00 match. Only a different amount
        // for the same id is treated as a conflict.
        if (existing != null && existing.quantity.compareTo(incoming.quantity) != 0) error("Movement identity conflict")
        return incoming
    }

    /**
     * Fallbacks fill in missing fields: occurredAt falls back to createdAt, the performer to the
     * session user or an empty string, the device to the registered device or an empty string, and
     * the sequence to 0.
     */
    private suspend fun Map<String, Any?>.stockCount(): StockCount {
        return StockCount(
            required("stockCountId"), required("shopId"), required("productId"),
            decimal("beforeQuantity"), decimal("physicalQuantity"), decimal("adjustmentQuantity"),
            Instant.parse(string("occurredAt") ?: required("createdAt")),
            string("performedByUserId") ?: session?.userId.orEmpty(),
            string("deviceId") ?: dao.device()?.registeredDeviceId.orEmpty(),
            (this["deviceSequence"] as? Number)?.toLong() ?: 0,
            string("note"), string("movementId"), "ACKNOWLEDGED"
        )
    }

    private suspend fun Map<String, Any?>.stockException(): StockException {
        // The owner falls back to the local owner as for products. Acknowledgement and resolution
        // details stay null when absent.
        return StockException(
            required("id"), string("ownerId") ?: checkNotNull(dao.owner()?.id) { "Missing owner context" }, required("shopId"),
            required("productId"), required("type"), required("status"), instant("detectedAt"),
            decimal("resultingQuantity"), required("triggerEventId"), instant("updatedAt"),
            optionalInstant("acknowledgedAt"), string("acknowledgedBy"), optionalInstant("resolvedAt"),
            string("resolvedBy"), string("resolutionMovementId"), string("resolutionNote")
        )
    }

    private suspend fun Map<String, Any?>.applySale() {
        // A change without an id is skipped silently.
        val id = string("id") ?: return
        val existing = dao.sale(id)?.sale
        // An existing sale is never overwritten. It conflicts only when it already has a session
        // and the incoming session differs or is missing; a sale without a session accepts any
        // value.
        if (existing != null) {
            if (existing.cashierSessionId != null && existing.cashierSessionId != string("cashierSessionId")) {
                error("Sale session identity conflict")
            }
            return
        }
        dao.putSale(Sale(id, required("shopId"), required("status"), decimal("subtotal"),
            decimal("discountTotal"), decimal("total"), required("createdByUserId"),
            required("deviceId"), Instant.parse(required("occurredAt")),
            string("cashierSessionId")))
    }

    private suspend fun Map<String, Any?>.applyCashierSession() {
        val sessionId = required("id")
        val existing = dao.cashierSession(sessionId)
        val closed = required("status") == "CLOSED"
        // A stale OPEN change never reopens a locally closed shift. A CLOSED change may replace an
        // open one.
        if (existing?.status == "CLOSED" && !closed) return
        val incoming = CashierSession(
            id = sessionId,
            ownerId = required("ownerId"),
            shopId = required("shopId"),
            userId = required("userId"),
            deviceId = required("deviceId"),
            currency = required("currency"),
            openingFloat = decimal("openingFloat"),
            openedAt = Instant.parse(required("openedAt")),
            status = required("status"),
            expectedCashAtClose = this["expectedCashAtClose"]?.let { decimal("expectedCashAtClose") },
            actualCash = this["actualCash"]?.let { decimal("actualCash") },
            variance = this["variance"]?.let { decimal("variance") },
            varianceReason = string("varianceReason"),
            varianceNote = string("varianceNote"),
            cashUpId = string("cashUpId"),
            closedAt = string("closedAt")?.let(Instant::parse),
            openEventId = existing?.openEventId.orEmpty(),
            openDeviceSequence = existing?.openDeviceSequence ?: 0,
            closeEventId = existing?.closeEventId,
            closeDeviceSequence = existing?.closeDeviceSequence,
            entitlementId = existing?.entitlementId,
            staffEntitlementId = existing?.staffEntitlementId,
            "ACKNOWLEDGED"
        )
        // The opening float acts as the identity check, compared regardless of scale.
        if (existing != null && existing.openingFloat.compareTo(incoming.openingFloat) != 0) {
            error("Session identity conflict")
        }
        dao.putCashierSession(incoming)
    }

    private suspend fun Map<String, Any?>.applyCashMovement() {
        // The movement is found by scanning its session's movements for the id.
        val existing = dao.cashMovements(required("sessionId")).firstOrNull { it.id == required("id") }
        val incoming = CashMovement(
            id = required("id"),
            sessionId = required("sessionId"),
            ownerId = existing?.ownerId ?: checkNotNull(dao.owner()?.id),
            shopId = existing?.shopId ?: checkNotNull(dao.cashierSession(required("sessionId"))?.shopId),
            type = required("type"),
            amount = decimal("amount"),
            currency = required("currency"),
            reason = required("reason"),
            note = string("note"),
            occurredAt = Instant.parse(required("occurredAt")),
            userId = required("userId"),
            deviceId = required("deviceId"),
            eventId = existing?.eventId.orEmpty(),
            deviceSequence = existing?.deviceSequence ?: 0,
            entitlementId = string("entitlementId"),
            staffEntitlementId = string("staffEntitlementId"),
            "ACKNOWLEDGED"
        )
        // As with sessions, a differing amount for the same id is rejected. Otherwise the movement
        // is stored as acknowledged.
        if (existing != null && existing.amount.compareTo(incoming.amount) != 0) {
            error("Cash movement identity conflict")
        }
        dao.putCashMovement(incoming)
    }
}
