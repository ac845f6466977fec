/**
 * Backend stand-in for tests and the start, NOT the real server: products, customers, copying
 * between shops, the stock ledger (opening stock, counts, inventory operations, movements, stock
 * exceptions) and sync (upload of the app's outbox events, download of the change feed).
 */
package zw.co.ambassador.pos.stubs

import com.squareup.moshi.JsonDataException
import java.math.BigDecimal
import java.time.Instant
import java.time.format.DateTimeParseException
import zw.co.ambassador.pos.network.AdjustmentRequest
import zw.co.ambassador.pos.network.AuthoritativeStockCountRequest
import zw.co.ambassador.pos.network.AuthoritativeStockCountResult
import zw.co.ambassador.pos.network.CashMovementPayload
import zw.co.ambassador.pos.network.CashierSessionClosedPayload
import zw.co.ambassador.pos.network.CashierSessionOpenedPayload
import zw.co.ambassador.pos.network.Changes
import zw.co.ambassador.pos.network.CopyDestinationResult
import zw.co.ambassador.pos.network.CopyRequest
import zw.co.ambassador.pos.network.CopyResult
import zw.co.ambassador.pos.network.CountRequest
import zw.co.ambassador.pos.network.CustomerRequest
import zw.co.ambassador.pos.network.CustomerView
import zw.co.ambassador.pos.network.ExceptionResolutionView
import zw.co.ambassador.pos.network.InventoryOperationRequest
import zw.co.ambassador.pos.network.MovementPage
import zw.co.ambassador.pos.network.ProductRequest
import zw.co.ambassador.pos.network.ProductView
import zw.co.ambassador.pos.network.ProvenanceView
import zw.co.ambassador.pos.network.ResolveStockExceptionRequest
import zw.co.ambassador.pos.network.SaleCompletedPayload
import zw.co.ambassador.pos.network.StockCountPayload
import zw.co.ambassador.pos.network.StockOperationPayload
import zw.co.ambassador.pos.network.StockRequest
import zw.co.ambassador.pos.network.StockView
import zw.co.ambassador.pos.network.SyncAck
import zw.co.ambassador.pos.network.SyncUpload

internal fun instant(value: String?, field: String): Instant =
    try { Instant.parse(value ?: badRequest("$field is required")) } catch (_: DateTimeParseException) { badRequest("$field must be an ISO-8601 instant") }

private fun Call.device() = headers["X-Device-ID"]

private fun ProductRequest.checked(): ProductRequest {
    if (name.isBlank() || name.trim().length > 200) badRequest("Enter a product name of up to 200 characters")
    val selling = decimal(sellingPrice, "sellingPrice")
    val cost = decimal(costPrice, "costPrice")
    if (selling.signum() < 0 || cost.signum() < 0) badRequest("Prices cannot be negative")
    return copy(name = name.trim(), sellingPrice = selling.money(), costPrice = cost.money(),
        barcode = barcode?.trim()?.ifEmpty { null }, sku = sku?.trim()?.ifEmpty { null })
}

private fun CustomerRequest.checked(): CustomerRequest {
    if (name.isBlank() || name.trim().length > 200) badRequest("Enter a customer name of up to 200 characters")
    if (mobileNumber.isNotBlank() && normalizeMobile(mobileNumber) == null) badRequest("Enter a Zimbabwe mobile number")
    return copy(name = name.trim(), mobileNumber = mobileNumber.trim())
}

internal fun Router.shopRoutes(s: StandInState) {
    fun StandInState.putProduct(p: ProductView) = p.also { products[it.id] = it; record(shops.getValue(it.shopId).ownerId, it.shopId, "PRODUCT", it.id, asMap(it)) }
    fun StandInState.putCustomer(c: CustomerView) = c.also { customers[it.id] = it; record(shops.getValue(it.shopId).ownerId, it.shopId, "CUSTOMER", it.id, asMap(it)) }

    get("api/v1/shops/{id}/products") {
        val shop = s.shop(token, this["id"])
        val q = query("q")?.lowercase()
        s.products.values.filter { it.shopId == shop.id }
            .filter { q == null || it.name.lowercase().contains(q) || it.barcode?.contains(q) == true || it.sku?.lowercase()?.contains(q) == true }
            .sortedBy { it.name.lowercase() }
    }
    post("api/v1/shops/{id}/products") {
        val shop = s.shop(token, this["id"])
        val r = body<ProductRequest>().checked()
        if (r.barcode != null && s.products.values.any { it.shopId == shop.id && it.barcode == r.barcode }) {
            fail(409, "DUPLICATE_BARCODE", "Another product in this shop has that barcode")
        }
        val at = now().toString()
        s.putProduct(ProductView(newId(), shop.id, r.name, r.sellingPrice, r.costPrice, r.barcode, r.sku, r.status ?: "ACTIVE", 1, at, at))
    }
    put("api/v1/shops/{shop}/products/{product}") {
        val shop = s.shop(token, this["shop"])
        val old = s.product(shop.id, this["product"])
        val r = body<ProductRequest>().checked()
        s.putProduct(old.copy(name = r.name, sellingPrice = r.sellingPrice, costPrice = r.costPrice, barcode = r.barcode,
            sku = r.sku, status = r.status ?: old.status, version = old.version + 1, updatedAt = now().toString()))
    }
    post("api/v1/shops/{shop}/products/{product}/opening-stock") {
        val shop = s.shop(token, this["shop"])
        val product = s.product(shop.id, this["product"])
        val r = body<StockRequest>()
        val quantity = decimal(r.quantity, "quantity")
        if (quantity.signum() <= 0) badRequest("Opening stock must be more than zero")
        s.move(shop.ownerId, shop.id, product.id, "OPENING_STOCK", quantity, "OPENING_STOCK", product.id,
            instant(r.occurredAt, "occurredAt"), token.userId, r.deviceId ?: device())
        StockView(product.id, s.stock(shop.id, product.id).qty())
    }
    get("api/v1/shops/{shop}/products/{product}/stock") {
        val shop = s.shop(token, this["shop"])
        StockView(s.product(shop.id, this["product"]).id, s.stock(shop.id, this["product"]).qty())
    }

    get("api/v1/shops/{shop}/customers") {
        val shop = s.shop(token, this["shop"])
        val q = query("q")?.lowercase()
        s.customers.values.filter { it.shopId == shop.id }
            .filter { q == null || it.name.lowercase().contains(q) || it.mobileNumber.contains(q) }
            .sortedBy { it.name.lowercase() }
    }
    get("api/v1/shops/{shop}/customers/{customer}") {
        val shop = s.shop(token, this["shop"])
        s.customers[this["customer"]]?.takeIf { it.shopId == shop.id } ?: notFound("Customer")
    }
    post("api/v1/shops/{shop}/customers") {
        val shop = s.shop(token, this["shop"])
        val r = body<CustomerRequest>().checked()
        val at = now().toString()
        s.putCustomer(CustomerView(newId(), shop.id, r.name, r.mobileNumber, r.email, r.notes, r.status ?: "ACTIVE", 1, at, at))
    }
    put("api/v1/shops/{shop}/customers/{customer}") {
        val shop = s.shop(token, this["shop"])
        val old = s.customers[this["customer"]]?.takeIf { it.shopId == shop.id } ?: notFound("Customer")
        val r = body<CustomerRequest>().checked()
        s.putCustomer(old.copy(name = r.name, mobileNumber = r.mobileNumber, email = r.email, notes = r.notes,
            status = r.status ?: old.status, version = old.version + 1, updatedAt = now().toString()))
    }

    /** One destination per shop: COPIED, CONFLICT (a look-alike is already there) or FAILED (not this business's shop). */
    fun Call.copy(type: String, sourceShopId: String, sourceId: String, ownerId: String,
                  conflict: (String) -> Boolean, create: (String, ProvenanceView) -> String): CopyResult {
        val request = body<CopyRequest>()
        if (request.idempotencyKey.isBlank() || request.destinationShopIds.isEmpty()) badRequest("destinationShopIds and idempotencyKey are required")
        (s.copies[request.idempotencyKey] as CopyResult?)?.let {
            if (it.sourceEntityId != sourceId) fail(409, "IDEMPOTENCY_KEY_REUSED", "This idempotencyKey was used for another copy")
            return it
        }
        val operationId = newId()
        val results = request.destinationShopIds.distinct().map { shopId ->
            val shop = s.shops[shopId]
            when {
                shop == null || shop.ownerId != ownerId || shopId == sourceShopId -> CopyDestinationResult(shopId, null, "FAILED", "SHOP_NOT_AVAILABLE")
                conflict(shopId) -> CopyDestinationResult(shopId, null, "CONFLICT", "DUPLICATE_$type")
                else -> CopyDestinationResult(shopId, create(shopId, ProvenanceView(sourceId, sourceShopId, now().toString(), token.userId, operationId)), "COPIED", null)
            }
        }
        val copied = results.count { it.status == "COPIED" }
        val status = when (copied) { results.size -> "COMPLETED"; 0 -> "FAILED"; else -> "PARTIAL" }
        return CopyResult(operationId, type, sourceId, sourceShopId, status, request.idempotencyKey, results)
            .also { s.copies[request.idempotencyKey] = it }
    }

    post("api/v1/owners/{owner}/products/{product}/copy") {
        val owner = s.ownedBy(token, this["owner"])
        val source = s.products[this["product"]]?.takeIf { s.shops[it.shopId]?.ownerId == owner.id } ?: notFound("Product")
        copy("PRODUCT", source.shopId, source.id, owner.id,
            conflict = { shopId -> s.products.values.any { it.shopId == shopId && (it.name.equals(source.name, true) || (source.barcode != null && it.barcode == source.barcode)) } },
            create = { shopId, provenance ->
                val at = now().toString()
                s.putProduct(source.copy(id = newId(), shopId = shopId, version = 1, createdAt = at, updatedAt = at, provenance = provenance)).id
            })
    }
    post("api/v1/owners/{owner}/customers/{customer}/copy") {
        val owner = s.ownedBy(token, this["owner"])
        val source = s.customers[this["customer"]]?.takeIf { s.shops[it.shopId]?.ownerId == owner.id } ?: notFound("Customer")
        copy("CUSTOMER", source.shopId, source.id, owner.id,
            conflict = { shopId -> s.customers.values.any { it.shopId == shopId && (if (source.mobileNumber.isBlank()) it.name.equals(source.name, true) else it.mobileNumber == source.mobileNumber) } },
            create = { shopId, provenance ->
                val at = now().toString()
                s.putCustomer(source.copy(id = newId(), shopId = shopId, version = 1, createdAt = at, updatedAt = at, provenance = provenance)).id
            })
    }

    stockRoutes(s)
    syncRoutes(s)
}

private fun Router.stockRoutes(s: StandInState) {
    post("api/v1/shops/{shop}/products/{product}/stock-counts") {
        val shop = s.shop(token, this["shop"])
        val product = s.product(shop.id, this["product"])
        val r = body<AuthoritativeStockCountRequest>()
        (s.counts[r.operationId] as AuthoritativeStockCountResult?)?.let { return@post it }
        val physical = decimal(r.physicalQuantity, "physicalQuantity")
        if (physical.signum() < 0) badRequest("Counted quantity cannot be negative")
        val current = s.stock(shop.id, product.id)
        if (decimal(r.expectedCurrentQuantity, "expectedCurrentQuantity").compareTo(current) != 0) {
            fail(409, "STOCK_CHANGED", "Stock changed since this count was reviewed", "currentQuantity" to current.qty())
        }
        val variance = physical - current
        val countId = newId()
        val correction = if (variance.signum() == 0) null else s.move(shop.ownerId, shop.id, product.id, "STOCK_COUNT_CORRECTION",
            variance, "STOCK_COUNT", countId, now(), token.userId, device(), note = r.note, reason = "COUNT_VARIANCE")
        val resolved = s.exceptions.values.filter { it.shopId == shop.id && it.productId == product.id && it.status != "RESOLVED" }
            .map { s.resolveException(it, token.userId, correction?.id, "Resolved by a stock count") }.lastOrNull()
        s.record(shop.ownerId, shop.id, "STOCK_COUNT", countId, countPayload(countId, shop.id, product.id, current, physical, variance,
            now(), token.userId, device(), null, r.note, correction?.id))
        AuthoritativeStockCountResult(countId, r.operationId, shop.ownerId, shop.id, product.id, current.qty(), physical.qty(),
            variance.qty(), physical.qty(), r.reason, r.note, token.userId,
            if (s.owners.getValue(shop.ownerId).userId == token.userId) "OWNER" else "SHOP_KEEPER", r.performedFrom, now().toString(),
            correction?.id, resolved?.let { ExceptionResolutionView(it.id, it.status, it.resolvedAt, it.resolutionNote) },
        ).also { s.counts[r.operationId] = it }
    }

    get("api/v1/shops/{shop}/inventory/movements") {
        val shop = s.shop(token, this["shop"])
        val limit = intQuery("limit", 50).coerceIn(1, 200)
        val before = query("cursor")?.let { it.toIntOrNull() ?: badRequest("Unknown cursor") } ?: Int.MAX_VALUE
        // Newest first; the cursor is the ledger position of the last movement handed out.
        val rows = s.movements.withIndex().filter { (i, m) ->
            i < before && m.shopId == shop.id && (query("productId") == null || m.productId == query("productId")) &&
                (query("movementType") == null || m.movementType == query("movementType"))
        }.reversed()
        MovementPage(rows.take(limit).map { it.value }, if (rows.size > limit) rows[limit - 1].index.toString() else null)
    }

    get("api/v1/shops/{shop}/stock-exceptions") {
        val shop = s.shop(token, this["shop"])
        val status = query("status") ?: "OPEN"
        s.exceptions.values.filter { it.shopId == shop.id && it.status == status }
    }
    post("api/v1/shops/{shop}/stock-exceptions/{id}/acknowledge") {
        val shop = s.shop(token, this["shop"])
        val exception = s.exceptions[this["id"]]?.takeIf { it.shopId == shop.id } ?: notFound("Stock issue")
        when (exception.status) {
            "OPEN" -> exception.copy(status = "ACKNOWLEDGED", acknowledgedAt = now().toString(), acknowledgedBy = token.userId,
                updatedAt = now().toString()).also { s.putException(it) }
            "ACKNOWLEDGED" -> exception
            else -> fail(409, "STOCK_EXCEPTION_RESOLVED", "This stock issue is already resolved")
        }.let { s.asMap(it) }
    }
    post("api/v1/shops/{shop}/stock-exceptions/{id}/resolve") {
        val shop = s.shop(token, this["shop"])
        val exception = s.exceptions[this["id"]]?.takeIf { it.shopId == shop.id } ?: notFound("Stock issue")
        val r = body<ResolveStockExceptionRequest>()
        if (exception.status == "RESOLVED") return@post s.asMap(exception)
        val current = s.stock(shop.id, exception.productId)
        if (current.signum() < 0) fail(409, "STOCK_STILL_NEGATIVE", "Stock is still negative. Correct the stock before resolving this issue.", "currentQuantity" to current.qty())
        s.asMap(s.resolveException(exception, token.userId, r.resolutionMovementId, r.resolutionNote))
    }

    fun Call.operate(kind: String, operationId: String, movementId: String, productId: String, quantity: String, direction: String?,
                     occurredAt: String, reference: String?, note: String?, reason: String?): Map<String, Any?> {
        val shop = s.shop(token, this["shop"])
        s.operations[operationId]?.let { return it }
        return s.applyOperation(shop, token.userId, device(), null, kind, StockOperationPayload(operationId, movementId, productId,
            quantity, occurredAt, reference, note, direction, reason)).also { s.operations[operationId] = it }
    }
    post("api/v1/shops/{shop}/inventory/adjustments") {
        val r = body<AdjustmentRequest>()
        operate("StockAdjusted", r.operationId, r.movementId, r.productId, r.quantity, r.direction, r.occurredAt, null, r.note, r.reason)
    }
    post("api/v1/shops/{shop}/inventory/receipts") {
        val r = body<InventoryOperationRequest>()
        operate("StockReceived", r.operationId, r.movementId, r.productId, r.quantity, null, r.occurredAt, r.reference, r.note, r.reason)
    }
    post("api/v1/shops/{shop}/inventory/damages") {
        val r = body<InventoryOperationRequest>()
        operate("StockDamaged", r.operationId, r.movementId, r.productId, r.quantity, null, r.occurredAt, r.reference, r.note, r.reason)
    }
    post("api/v1/shops/{shop}/inventory/losses") {
        val r = body<InventoryOperationRequest>()
        operate("StockLost", r.operationId, r.movementId, r.productId, r.quantity, null, r.occurredAt, r.reference, r.note, r.reason)
    }
    post("api/v1/shops/{shop}/inventory/counts") {
        val shop = s.shop(token, this["shop"])
        val r = body<CountRequest>()
        @Suppress("UNCHECKED_CAST")
        (s.counts[r.countId] as Map<String, Any?>?) ?: s.applyCount(shop, token.userId, headers["X-Device-ID"], null, StockCountPayload(r.countId,
            r.correctionMovementId, r.productId, r.systemQuantityAtCount, r.countedQuantity, r.variance, r.occurredAt, r.note))
            .also { s.counts[r.countId] = it }
    }
}

private fun countPayload(id: String, shopId: String, productId: String, before: BigDecimal, physical: BigDecimal, variance: BigDecimal,
                         at: Instant, userId: String, deviceId: String?, sequence: Long?, note: String?, movementId: String?) = mapOf(
    "stockCountId" to id, "shopId" to shopId, "productId" to productId, "beforeQuantity" to before.qty(),
    "physicalQuantity" to physical.qty(), "adjustmentQuantity" to variance.qty(), "occurredAt" to at.toString(),
    "performedByUserId" to userId, "deviceId" to deviceId, "deviceSequence" to sequence, "note" to note, "movementId" to movementId,
)

/** A receipt, adjustment, damage or loss: one signed movement in the ledger. */
internal fun StandInState.applyOperation(shop: ShopRec, userId: String, deviceId: String?, eventId: String?, kind: String,
                                         p: StockOperationPayload): Map<String, Any?> {
    product(shop.id, p.productId)
    val quantity = decimal(p.quantity, "quantity")
    if (quantity.signum() <= 0) badRequest("quantity must be more than zero")
    val (type, signed) = when (kind) {
        "StockReceived" -> "STOCK_RECEIPT" to quantity
        "StockDamaged" -> "DAMAGE" to quantity.negate()
        "StockLost" -> "LOSS" to quantity.negate()
        else -> when (p.direction) {
            "INCREASE" -> "ADJUSTMENT_INCREASE" to quantity
            "DECREASE" -> "ADJUSTMENT_DECREASE" to quantity.negate()
            else -> badRequest("An adjustment needs direction INCREASE or DECREASE")
        }
    }
    val movement = move(shop.ownerId, shop.id, p.productId, type, signed, "OPERATION", p.operationId, instant(p.occurredAt, "occurredAt"),
        userId, deviceId, p.movementId, p.reference, p.note, p.reason, eventId ?: p.operationId)
    return mapOf("operationId" to p.operationId, "movementId" to movement.id, "productId" to p.productId, "movementType" to type,
        "quantity" to movement.quantity, "resultingQuantity" to stock(shop.id, p.productId).qty(), "status" to "PROCESSED")
}

/** A device's count: the correction movement carries the variance the device measured. */
internal fun StandInState.applyCount(shop: ShopRec, userId: String, deviceId: String?, sequence: Long?, p: StockCountPayload): Map<String, Any?> {
    product(shop.id, p.productId)
    val variance = decimal(p.variance, "variance")
    val at = instant(p.occurredAt, "occurredAt")
    val movementId = if (variance.signum() == 0) null else move(shop.ownerId, shop.id, p.productId, "STOCK_COUNT_CORRECTION", variance,
        "STOCK_COUNT", p.countId, at, userId, deviceId, p.correctionMovementId ?: newId(), note = p.note, reason = "COUNT_VARIANCE").id
    val payload = countPayload(p.countId, shop.id, p.productId, decimal(p.systemQuantityAtCount, "systemQuantityAtCount"),
        decimal(p.countedQuantity, "countedQuantity"), variance, at, userId, deviceId, sequence, p.note, movementId)
    record(shop.ownerId, shop.id, "STOCK_COUNT", p.countId, payload)
    return payload + ("resultingQuantity" to stock(shop.id, p.productId).qty())
}

private fun Router.syncRoutes(s: StandInState) {
    post("api/v1/sync/upload") {
        val up = body<SyncUpload>()
        val shop = s.shop(token, up.shopId)
        if (shop.ownerId != up.ownerId) forbidden()
        s.acks[up.eventId]?.let { return@post if (it.status == "PROCESSED") it.copy(status = "DUPLICATE") else it }
        val sequenceKey = "${up.deviceId}#${up.sequence}"
        if (s.sequences[sequenceKey] != null) fail(409, "DEVICE_SEQUENCE_CONFLICT", "Sequence ${up.sequence} was already used by this device")
        if (s.devices[up.deviceId]?.status == "REVOKED") fail(403, "DEVICE_REVOKED", "This device was revoked")
        fun <T> payload(type: Class<T>): T = try { s.moshi.adapter(type).fromJsonValue(up.payload) } catch (e: JsonDataException) {
            badRequest(e.message ?: "Malformed payload")
        } ?: badRequest("payload is required")
        fun ack(aggregate: String) = SyncAck(up.eventId, "PROCESSED", null, aggregate, up.sequence)
        val at = instant(up.occurredAt, "occurredAt")
        val ack = when (up.eventType) {
            "SaleCompleted" -> s.applySale(shop, token.userId, up, at, payload(SaleCompletedPayload::class.java))
            "CashierSessionOpened" -> payload(CashierSessionOpenedPayload::class.java).let { p ->
                s.shifts.values.firstOrNull { it.shopId == shop.id && it.userId == token.userId && it.status == "OPEN" && it.id != p.sessionId }
                    ?.let { fail(409, "CASHIER_SESSION_ALREADY_OPEN", "Another shift is already open for this user") }
                val shift = s.shifts.getOrPut(p.sessionId) {
                    ShiftRec(p.sessionId, shop.ownerId, shop.id, token.userId, up.deviceId, p.currency, decimal(p.openingFloat, "openingFloat"), at)
                }
                s.record(shop.ownerId, shop.id, "CASHIER_SESSION", shift.id, s.shiftPayload(shift))
                ack(shift.id)
            }
            "CashierSessionClosed" -> payload(CashierSessionClosedPayload::class.java).let { p ->
                val shift = s.shifts[p.sessionId]?.takeIf { it.shopId == shop.id } ?: fail(409, "CASHIER_SESSION_NOT_FOUND", "No such shift")
                if (shift.status == "OPEN") {
                    val expected = s.expectedCash(shift)
                    val actual = decimal(p.actualCash, "actualCash")
                    shift.apply {
                        status = "CLOSED"; this.expected = expected; this.actual = actual; variance = actual - expected
                        varianceReason = p.varianceReason; varianceNote = p.varianceNote; cashUpId = p.cashUpId; closedAt = at
                    }
                    s.record(shop.ownerId, shop.id, "CASHIER_SESSION", shift.id, s.shiftPayload(shift))
                }
                ack(shift.id)
            }
            "CashPaidIn", "CashPaidOut" -> payload(CashMovementPayload::class.java).let { p ->
                val shift = s.shifts[p.sessionId]?.takeIf { it.shopId == shop.id && it.status == "OPEN" }
                    ?: fail(409, "CASHIER_SESSION_NOT_OPEN", "Cash can only be recorded on an open shift")
                val amount = decimal(p.amount, "amount")
                if (amount.signum() <= 0) badRequest("amount must be more than zero")
                if (s.cash.none { it.id == p.movementId }) {
                    val rec = CashRec(p.movementId, shift, if (up.eventType == "CashPaidIn") "PAY_IN" else "PAY_OUT", amount, p.reason, p.note,
                        at, token.userId, up.deviceId, up.entitlementId, up.staffEntitlementId)
                    s.cash += rec
                    s.record(shop.ownerId, shop.id, "CASH_MOVEMENT", rec.id, mapOf("id" to rec.id, "sessionId" to shift.id, "type" to rec.type,
                        "amount" to amount.money(), "currency" to shift.currency, "reason" to rec.reason, "note" to rec.note,
                        "occurredAt" to at.toString(), "userId" to rec.userId, "deviceId" to rec.deviceId,
                        "entitlementId" to rec.entitlementId, "staffEntitlementId" to rec.staffEntitlementId))
                }
                ack(p.movementId)
            }
            "StockCounted" -> payload(StockCountPayload::class.java).let { p ->
                if (s.counts[p.countId] == null) s.counts[p.countId] = s.applyCount(shop, token.userId, up.deviceId, up.sequence, p)
                ack(p.countId)
            }
            "StockAdjusted", "StockReceived", "StockLost", "StockDamaged" -> payload(StockOperationPayload::class.java).let { p ->
                if (s.operations[p.operationId] == null) s.operations[p.operationId] = s.applyOperation(shop, token.userId, up.deviceId, up.eventId, up.eventType, p)
                ack(p.operationId)
            }
            else -> badRequest("Unsupported event ${up.eventType}")
        }
        s.acks[up.eventId] = ack
        s.sequences[sequenceKey] = up.eventId
        ack
    }

    get("api/v1/sync/changes") {
        val owner = s.memberOf(token, query("ownerId") ?: badRequest("ownerId is required"))
        val shopId = query("shopId")?.also { if (s.shop(token, it).ownerId != owner.id) forbidden() }
        val cursor = query("cursor")?.let { it.toLongOrNull() ?: badRequest("cursor must be a number") } ?: 0L
        val (changes, next) = s.changesAfter(owner.id, shopId, cursor, intQuery("limit", 100).coerceIn(1, 500))
        Changes(changes, next)
    }
}

/** Accepts a sale when every product line is covered by stock; otherwise REJECTED, INSUFFICIENT_STOCK. */
private fun StandInState.applySale(shop: ShopRec, userId: String, up: SyncUpload, at: Instant, p: SaleCompletedPayload): SyncAck {
    if (sales.containsKey(p.saleId)) return SyncAck(up.eventId, "PROCESSED", p.saleId, null, up.sequence)
    val needed = p.items.filter { it.productId != null }.groupBy { it.productId!! }
        .mapValues { (_, lines) -> lines.fold(BigDecimal.ZERO) { sum, it -> sum + decimal(it.quantity, "quantity") } }
    for ((productId, quantity) in needed) {
        val available = stock(shop.id, productId)
        if (quantity > available) {
            if (products[productId]?.shopId == shop.id) openException(shop.ownerId, shop.id, productId, "SALE_EXCEPTION", available, up.eventId)
            return SyncAck(up.eventId, "REJECTED", p.saleId, null, up.sequence, "INSUFFICIENT_STOCK", productId, quantity.qty(), available.qty())
        }
    }
    (listOf(p.subtotal to "subtotal", p.discountTotal to "discountTotal", p.total to "total", p.payment.amount to "payment.amount") +
        p.items.flatMap { listOf(it.unitPrice to "unitPrice", it.lineTotal to "lineTotal") }).forEach { decimal(it.first, it.second) }
    val sale = SaleRec(shop.ownerId, shop.id, up.deviceId, at, p, p.cashierSessionId?.let { shifts[it]?.currency } ?: "USD")
    sales[p.saleId] = sale
    p.items.filter { it.productId != null }.forEach {
        move(shop.ownerId, shop.id, it.productId!!, "SALE", decimal(it.quantity, "quantity").negate(), "SALE", p.saleId, at, userId,
            up.deviceId, it.inventoryMovementId ?: newId(), triggerEventId = up.eventId)
    }
    record(shop.ownerId, shop.id, "SALE", p.saleId, salePayload(sale))
    return SyncAck(up.eventId, "PROCESSED", p.saleId, null, up.sequence)
}

internal fun StandInState.salePayload(sale: SaleRec) = sale.payload.let { p ->
    mapOf("id" to p.saleId, "shopId" to sale.shopId, "status" to p.status, "subtotal" to p.subtotal, "discountTotal" to p.discountTotal,
        "total" to p.total, "currency" to sale.currency, "createdByUserId" to p.createdByUserId, "deviceId" to sale.deviceId,
        "occurredAt" to sale.occurredAt.toString(), "cashierSessionId" to p.cashierSessionId, "customerId" to p.customerId,
        "note" to p.note, "paymentMethod" to p.payment.paymentMethod, "receiptNumber" to p.receipt.receiptNumber)
}

internal fun StandInState.shiftPayload(shift: ShiftRec) = mapOf(
    "id" to shift.id, "ownerId" to shift.ownerId, "shopId" to shift.shopId, "userId" to shift.userId, "deviceId" to shift.deviceId,
    "currency" to shift.currency, "openingFloat" to shift.openingFloat.money(), "openedAt" to shift.openedAt.toString(),
    "status" to shift.status, "expectedCashAtClose" to shift.expected?.money(), "actualCash" to shift.actual?.money(),
    "variance" to shift.variance?.money(), "varianceReason" to shift.varianceReason, "varianceNote" to shift.varianceNote,
    "cashUpId" to shift.cashUpId, "closedAt" to shift.closedAt?.toString(),
)

/** Cash taken on a shift's completed sales. */
internal fun StandInState.cashSales(shift: ShiftRec): BigDecimal = sales.values
    .filter { it.payload.cashierSessionId == shift.id && it.payload.status == "COMPLETED" && it.payload.payment.paymentMethod == "CASH" }
    .fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.payload.payment.amount) }

internal fun StandInState.cashTotal(shift: ShiftRec, type: String): BigDecimal =
    cash.filter { it.shift === shift && it.type == type }.fold(BigDecimal.ZERO) { sum, it -> sum + it.amount }

internal fun StandInState.expectedCash(shift: ShiftRec): BigDecimal =
    shift.expected ?: (shift.openingFloat + cashSales(shift) + cashTotal(shift, "PAY_IN") - cashTotal(shift, "PAY_OUT"))
