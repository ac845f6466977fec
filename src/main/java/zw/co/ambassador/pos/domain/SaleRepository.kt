/*
 * Validates and commits point-of-sale sales and voided cart lines to the local Room database, each
 * inside one transaction. completeSale checks cart totals, tender, license, staff authority, the
 * open shift and stock before it writes anything. It then writes the sale, items, payment, stock
 * movements, receipt and a SaleCompleted outbox event, and attaches the held cart's voids. Each
 * event takes the device state's nextSequence, and the counter is bumped in the same transaction.
 * completeCashSale wraps one product as a cart and delegates to completeSale, while recordVoid
 * stores voids that a later sale picks up through the draft id.
 */
package zw.co.ambassador.pos.domain

import androidx.room.withTransaction
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Clock
import java.time.Instant
import java.util.UUID
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LineVoid
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.Receipt
import zw.co.ambassador.pos.data.Sale
import zw.co.ambassador.pos.data.SaleItem
import zw.co.ambassador.pos.data.SalePayment
import zw.co.ambassador.pos.data.SyncOutbox
import zw.co.ambassador.pos.network.SaleCompletedPayload
import zw.co.ambassador.pos.network.SyncItem
import zw.co.ambassador.pos.network.SyncLineVoid
import zw.co.ambassador.pos.network.SyncPayment
import zw.co.ambassador.pos.network.SyncReceipt

/**
 * Every id (sale, payment, receipt, event, item, movement) comes from ids, so a fixed supplier
 * gives repeatable ids. With a null staffVerifier, every SHOP_KEEPER sale fails the authority
 * check, because the safe call never yields true.
 */
class SaleRepository(
    private val db: AppDatabase,
    private val licenseAuthority: LicenseAuthority,
    private val staffVerifier: StaffEntitlementVerifier?,
    private val time: TrustedTime,
    private val ids: () -> String = { UUID.randomUUID().toString() },
) {
    // All reads and writes go through this dao, inside the transactions opened below.
    private val dao = db.dao()
    // Built once per repository; it turns SaleCompletedPayload into the JSON stored on the outbox
    // event.
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(SaleCompletedPayload::class.java)

    // Uses a backend license verifier over an entitlement verifier whose function always
    // returns null, and no staff verifier.
    constructor(
        db: AppDatabase,
        clock: Clock = Clock.systemUTC(),
        ids: () -> String = { UUID.randomUUID().toString() },
    ) : this(
        db,
        BackendLicenseVerifier(EntitlementVerifier { null }),
        null,
        ClockTrustedTime(clock),
        ids,
    )

    // Passes no staff verifier, so only non-SHOP_KEEPER roles can complete sales through this
    // repository.
    constructor(
        db: AppDatabase,
        licenseAuthority: LicenseAuthority,
        time: TrustedTime,
        ids: () -> String = { UUID.randomUUID().toString() },
    ) : this(db, licenseAuthority, null, time, ids)

    // One-item convenience for the simple single-product sale path. The general cart
    // checkout is completeSale; this delegates so there is one place a sale is written.
    suspend fun completeCashSale(owner: LocalOwner, shop: LocalShop, product: LocalProduct, quantity: BigDecimal, context: OperatingContext = OperatingContext(owner.userId, owner.id, "OWNER", shop.id, time.now())): CompletedSale {
        // require throws IllegalArgumentException here, while the checks in completeSale throw
        // IllegalStateException.
        require(quantity > BigDecimal.ZERO)
        // For example, a price of 2.50 × quantity 3 gives 7.50. There is no discount, so subtotal
        // equals total and the totals checks pass.
        val total = product.sellingPrice.multiply(quantity)
        val order = SaleOrder(listOf(SaleLine(product = product, name = product.name, quantity = quantity, unitPrice = product.sellingPrice, unitCost = product.costPrice, lineTotal = total)), subtotal = total, discountTotal = BigDecimal.ZERO, total = total)
        // The tender equals the total exactly, so wherever cash takes tender, the change due works
        // out to zero.
        val checkout = completeSale(owner, shop, context, order, SaleTender(PaymentMethod.CASH, total))
        // Stock is read after the transaction returns, so it reflects the SALE movement just
        // written.
        return CompletedSale(checkout.saleId, checkout.receiptId, checkout.eventId, dao.stockNow(shop.id, product.id))
    }

    /**
     * Commits a cart sale in one transaction: line totals must reconcile, a payment
     * method that requires a customer must name one, the license must cover the shop,
     * a shop keeper needs valid staff authority, the signed-in user's shift must be open
     * on this device, and enough stock must exist for every product line. The sale, its
     * items, the payment, the SALE stock movements, the receipt and the outbox event are
     * written together, and the held cart's line voids are attached to the sale.
     */
    suspend fun completeSale(
        owner: LocalOwner,
        shop: LocalShop,
        context: OperatingContext,
        order: SaleOrder,
        tender: SaleTender,
    ): CompletedCheckout = db.withTransaction {
        // Every check runs before the first write. A thrown exception also rolls the transaction
        // back.
        check(order.lines.isNotEmpty()) { "Add something to the cart first." }
        order.lines.forEach {
            check(it.quantity.signum() > 0) { "Every line needs a quantity." }
            check(it.lineTotal.signum() >= 0) { "A line total cannot be negative." }
        }
        // compareTo ignores scale, so a subtotal of 7.5 matches lines summing to 7.50.
        check(order.subtotal.compareTo(order.lines.fold(BigDecimal.ZERO) { acc, it -> acc + it.lineTotal }) == 0) { "Cart totals do not add up." }
        // The discount must be between zero and the subtotal, inclusive.
        check(order.discountTotal.signum() >= 0 && order.discountTotal <= order.subtotal) { "The discount cannot exceed the subtotal." }
        // For example, subtotal 10.00 and discount 1.50 require a total of exactly 8.50.
        check(order.total.compareTo(order.subtotal - order.discountTotal) == 0) { "Cart totals do not add up." }
        // A payment method that requires a customer must name one before anything is written.
        val customerId = order.customerId
        if (tender.method.requiresCustomer) check(!customerId.isNullOrBlank()) { "Choose a customer for a ${tender.method.label.lowercase()} sale." }
        // Tendered money must cover the total.
        val tendered = if (tender.method.takesTender) tender.tendered else null
        // For methods that take no tender, tendered is null, so this check is skipped and
        // changeDue stays null.
        if (tendered != null) check(tendered >= order.total) { "Cash tendered is less than the total." }
        // For example, tendered 10.00 against a total of 8.50 leaves change of 1.50.
        val changeDue = tendered?.subtract(order.total)
        val license = dao.license()
        // The license row may be null; the authority decides whether trading is allowed at the
        // current trusted time.
        if (!licenseAuthority.canTrade(license, owner.id, shop.id, time.now())) error("A valid signed license is required")
        // Custom lines carry no product and are skipped here.
        check(order.lines.mapNotNull { it.product }.all { it.shopId == shop.id }) { "Product belongs to another SHOP" }
        // Only shop keepers look up an entitlement. Its id is later stamped on the outbox event.
        val staffEntitlement = if (context.role == "SHOP_KEEPER") dao.staffEntitlement(owner.id, context.userId) else null
        // A shop keeper passes only if the entitlement exists, the verifier returns true, now
        // falls in [validFrom, validUntil), and the shop id exactly equals one of the
        // comma-separated authorised ids.
        check(context.role != "SHOP_KEEPER" || (staffEntitlement != null && staffVerifier?.verify(staffEntitlement, owner.id, context.userId) == true && !time.now().isBefore(staffEntitlement.validFrom) && time.now().isBefore(staffEntitlement.validUntil) && shop.id in staffEntitlement.authorizedShopIds.split(','))) { "Valid staff authority is required" }
        // Derived per unique product, so two lines of the same product are checked
        // against the stock they draw on together.
        order.lines.filter { it.product != null }.groupBy { it.product!!.id }.forEach { (productId, rows) ->
            val needed = rows.fold(BigDecimal.ZERO) { acc, it -> acc + it.quantity }
            val onHand = dao.stockNow(shop.id, productId)
            // For example, two lines of 2 and 3 of one product against 4 on hand need 5 and fail
            // with "You have 4 available, but this sale needs 5."
            check(needed <= onHand) { "Not enough ${rows.first().name}. You have ${onHand.stripTrailingZeros().toPlainString()} available, but this sale needs ${needed.stripTrailingZeros().toPlainString()}." }
        }
        // The device comes from the context first. Only an OWNER falls back to the registered
        // device; any other role without a device id errors.
        val deviceId = context.deviceId ?: (if (context.role == "OWNER") dao.device()?.registeredDeviceId else null) ?: error("Device is not registered for this USER")
        // Device state holds the sequence counter for outbox events, so it must exist before a
        // sale.
        val state = dao.registeredDevice(deviceId) ?: error("Device state is not initialized")
        val session = dao.currentSession(shop.id, context.userId)
        // The user's current session must be OPEN and opened on this same device.
        check(session != null && session.status == "OPEN" && session.deviceId == deviceId) { "Start your shift before making a sale." }
        // One timestamp is shared by the sale, movements, receipt and event.
        val now = time.now()
        val saleId = ids()
        val paymentId = ids()
        val receiptId = ids()
        val eventId = ids()
        // Uses the first eight characters of the sale id, upper-cased; an id starting "3f2a9c1e"
        // gives RCT-3F2A9C1E.
        val receiptNumber = "RCT-${saleId.take(8).uppercase()}"
        // The local row is stored as AWAITING_RECONCILIATION, while the payload reports COMPLETED.
        // A blank customer or note is stored as null.
        val sale = Sale(saleId, shop.id, "AWAITING_RECONCILIATION", order.subtotal, order.discountTotal, order.total, context.userId, deviceId, now, cashierSessionId = session.id, paymentMethod = tender.method.name, customerId = customerId.takeUnless { it.isNullOrBlank() }, note = order.note.takeUnless { it.isNullOrBlank() })
        val items = mutableListOf<SaleItem>()
        val movements = mutableListOf<InventoryMovement>()
        order.lines.forEach {
            val itemId = ids()
            // Custom lines carry no product, so they move no stock.
            val movementId = if (it.product != null) ids() else null
            items += SaleItem(itemId, saleId, it.product?.id, it.name, it.quantity, it.unitPrice, it.unitCost, it.lineTotal, movementId)
            // Stock goes down by the sold quantity, so selling 3 writes a movement of -3 linked
            // back to the sale.
            if (it.product != null && movementId != null) movements += InventoryMovement(movementId, shop.id, it.product.id, "SALE", it.quantity.negate(), "SALE", saleId, now, context.userId, deviceId, saleId = saleId)
        }
        // The payment amount is the order total, not the cash handed over; tendered and change are
        // kept separately.
        val payment = SalePayment(paymentId, saleId, tender.method.name, order.total, tendered, changeDue)
        // If the customer id matches none of the shop's customers, the receipt simply omits the
        // customer line.
        val customerName = customerId?.let { id -> dao.customersNow(shop.id).firstOrNull { it.id == id }?.name }
        val receiptBody = receiptText(shop.name, receiptNumber, now, order, tender.method, tendered, changeDue, customerName)
        val receipt = Receipt(receiptId, saleId, shop.name, receiptNumber, now, receiptBody, shop.id)
        // Only the held cart's voids not yet attached to a sale go out with this one.
        val committedVoids = order.draftId?.let { draft -> dao.lineVoids(draft) }?.filter { it.saleId == null }.orEmpty()
        val payload = SaleCompletedPayload(
            saleId = saleId,
            cashierSessionId = session.id,
            status = "COMPLETED",
            subtotal = order.subtotal.toPlainString(),
            discountTotal = order.discountTotal.toPlainString(),
            total = order.total.toPlainString(),
            createdByUserId = context.userId,
            items = items.map { SyncItem(it.id, it.productId, it.productNameSnapshot, it.quantity.toPlainString(), it.unitPrice.toPlainString(), it.unitCost.toPlainString(), it.lineTotal.toPlainString(), it.inventoryMovementId) },
            payment = SyncPayment(paymentId, tender.method.name, order.total.toPlainString(), tendered?.toPlainString(), changeDue?.toPlainString()),
            receipt = SyncReceipt(receiptId, receiptNumber, now.toString()),
            customerId = sale.customerId,
            note = sale.note,
            voids = committedVoids.map { SyncLineVoid(it.id, it.draftId, it.productId, it.productNameSnapshot, it.quantity.toPlainString(), it.unitPrice.toPlainString(), it.lineTotal.toPlainString(), it.authorisedByUserId, it.occurredAt.toString()) },
        )
        // The event takes the device's current nextSequence and carries the license and staff
        // entitlement ids that allowed the sale.
        val event = SyncOutbox(eventId, deviceId, saleId, owner.id, shop.id, "SaleCompleted", adapter.toJson(payload), state.nextSequence, "PENDING", 0, now, now, null, null, license?.id, staffEntitlement?.id)
        dao.putSale(sale)
        items.forEach { dao.putItem(it) }
        dao.putPayment(payment)
        movements.forEach { dao.putMovement(it) }
        dao.putReceipt(receipt)
        dao.putOutbox(event)
        // The voids were read before this attach, so the payload lists the ones being attached.
        order.draftId?.let { draft -> dao.attachLineVoids(draft, saleId) }
        // The increment commits or rolls back together with the event that used the old value.
        dao.putDevice(state.copy(nextSequence = state.nextSequence + 1, updatedAt = now))
        CompletedCheckout(saleId, receiptId, receiptNumber, receiptBody, eventId, order.total, tender.method, tendered, changeDue, now)
    }

    /**
     * Records a voided cart line after checking that whoever authorised it is allowed
     * to void, per [VoidAuthority].
     */
    suspend fun recordVoid(shop: LocalShop, context: OperatingContext, voided: VoidedLine): LineVoid = db.withTransaction {
        // A void must name a positive quantity and a non-negative total.
        check(voided.quantity.signum() > 0) { "A voided line needs a quantity." }
        check(voided.lineTotal.signum() >= 0) { "A voided line total cannot be negative." }
        // A voided product must belong to this shop; custom lines without a product pass.
        check(voided.product == null || voided.product.shopId == shop.id) { "Product belongs to another SHOP" }
        // Check that whoever authorised the void is allowed to make one.
        val approver = dao.context(voided.authorisedByUserId)
        // The approver is looked up by the authorising user's id, not by the user operating the
        // till.
        check(approver != null) { "We don't know who authorised this void." }
        check(VoidAuthority.permits(approver.role)) { VoidAuthority.REFUSAL }
        // Unlike completeSale, any role may fall back to the registered device.
        val deviceId = context.deviceId ?: dao.device()?.registeredDeviceId ?: error("Device is not registered for this USER")
        val row = LineVoid(voided.id, voided.draftId, shop.id, voided.product?.id, voided.name, voided.quantity, voided.unitPrice, voided.lineTotal, voided.authorisedByUserId, deviceId, voided.occurredAt)
        // The void is stored without a sale; completeSale later attaches voids that share its
        // draft id.
        dao.putLineVoid(row)
        row
    }

    // Rounds half up to two places: 1.005 becomes $1.01 and 7.5 becomes $7.50.
    private fun money(value: BigDecimal): String = "$" + value.setScale(2, RoundingMode.HALF_UP).toPlainString()
    // Drops trailing zeros without scientific notation: 3.000 prints as 3, 2.50 as 2.5 and 10 as
    // 10.
    private fun qty(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    /** The receipt text of the sale, stored with it. */
    private fun receiptText(shopName: String, receiptNumber: String, at: Instant, order: SaleOrder, method: PaymentMethod, tendered: BigDecimal?, changeDue: BigDecimal?, customerName: String?) = buildString {
        // The header lists shop name, receipt number and ISO-8601 instant, then the customer name
        // when known.
        appendLine(shopName)
        appendLine(receiptNumber)
        appendLine(at.toString())
        customerName?.let { appendLine("Customer: $it") }
        appendLine("--------------------------------")
        order.lines.forEach {
            appendLine("${it.name} × ${qty(it.quantity)} @ ${money(it.unitPrice)}")
            // Show how much the line was discounted before its total.
            val lineDiscount = (it.unitPrice * it.quantity) - it.lineTotal
            if (lineDiscount > BigDecimal.ZERO) appendLine("  less discount ${money(lineDiscount)}")
            appendLine("  ${money(it.lineTotal)}")
        }
        appendLine("--------------------------------")
        // Subtotal and discount lines appear only when a discount was given; otherwise the total
        // stands alone.
        if (order.discountTotal > BigDecimal.ZERO) {
            appendLine("Subtotal ${money(order.subtotal)}")
            appendLine("Discount -${money(order.discountTotal)}")
        }
        appendLine("Total ${money(order.total)}")
        // Method, tender and change share one line, such as "CASH  tendered $10.00  change $1.50".
        append(method.label.uppercase())
        tendered?.let { append("  tendered ${money(it)}") }
        changeDue?.let { append("  change ${money(it)}") }
        appendLine()
        // The note comes last if not blank. The trailing newline is trimmed from the finished
        // text.
        order.note?.takeIf { it.isNotBlank() }?.let { appendLine("Note: $it") }
    }.trimEnd()
}
