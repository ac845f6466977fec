package zw.co.ambassador.pos

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.UUID

import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.SaleLine
import zw.co.ambassador.pos.domain.SaleOrder
import zw.co.ambassador.pos.domain.VoidAuthority
import zw.co.ambassador.pos.domain.VoidVerification
import zw.co.ambassador.pos.domain.VoidedLine
import zw.co.ambassador.pos.security.PinSignInFailure

/**
 * The selling rules of the till, written as pure functions over [Cart] and
 * [CheckoutState].
 */
object Checkout {

    /** Money always carries two decimal places, half-up. */
    fun money(value: BigDecimal): BigDecimal = value.setScale(2, RoundingMode.HALF_UP)

    /** Words for a stock level. */
    fun band(quantity: BigDecimal?): StockBand = when {
        // Null and non-positive levels are OUT, matching the cases canSell refuses.
        quantity == null || quantity <= BigDecimal.ZERO -> StockBand.OUT
        // A quantity equal to the threshold still counts as LOW.
        quantity <= Presentation.LOW_STOCK_THRESHOLD -> StockBand.LOW
        else -> StockBand.AVAILABLE
    }

    /**
     * Can a product be sold at all? Only when a stock level is known and there
     * is something on the shelf; no recorded level or nothing on hand blocks it.
     */
    fun canSell(available: BigDecimal?): Boolean =
        available != null && available > BigDecimal.ZERO

    /**
     * Adds one of [product] to [cart], either increasing an existing line or
     * starting one. Returns the cart unchanged when the product cannot be sold.
     *
     * The line captures its own [CartLine.unitCost] from the catalogue.
     */
    fun add(
        cart: Cart,
        product: LocalProduct,
        available: BigDecimal?,
        ids: () -> String = { UUID.randomUUID().toString() },
    ): Cart {
        if (!canSell(available)) return cart
        // A custom line has a null product, so it yields null here and is never merged with a
        // catalogued product.
        val existing = cart.lines.firstOrNull { it.product?.id == product.id }
        return if (existing != null) {
            val raised = existing.quantity + BigDecimal.ONE
            // Never let the basket ask for more than the available stock.
            if (available != null && raised > available) return cart
            cart.copy(
                lines = cart.lines.map {
                    // The line's recorded availability is refreshed, so later quantity edits in
                    // setQuantity are checked against the latest stock level.
                    if (it.id == existing.id) it.copy(quantity = raised, available = available) else it
                },
            )
        } else {
            val line = CartLine(
                id = ids(),
                product = product,
                name = product.name,
                unitPrice = product.sellingPrice,
                unitCost = product.costPrice,
                quantity = BigDecimal.ONE,
                available = available,
            )
            cart.copy(lines = cart.lines + line)
        }
    }

    /** The quantity of a product already in the cart, summed across its lines. */
    fun quantityOf(cart: Cart, productId: String): BigDecimal =
        cart.lines
            .filter { it.product?.id == productId }
            .fold(BigDecimal.ZERO) { total, line -> total + line.quantity }

    /**
     * Adds a free-priced line - something rung up on the spot that was never
     * catalogued. Blank names and unparseable or negative prices leave the cart
     * unchanged.
     */
    fun addCustom(
        cart: Cart,
        name: String,
        price: String,
        ids: () -> String = { UUID.randomUUID().toString() },
    ): Cart {
        val label = name.trim()
        // Zero is accepted, so a free item can be rung up; only negative or unparseable prices are
        // refused.
        val amount = price.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO } ?: return cart
        if (label.isEmpty()) return cart
        // The price is rounded to money, so "1.005" becomes 1.01; unitCost is zero because there
        // is no catalogue cost.
        val line = CartLine(
            id = ids(),
            product = null,
            name = label,
            unitPrice = money(amount),
            unitCost = BigDecimal.ZERO,
            quantity = BigDecimal.ONE,
        )
        return cart.copy(lines = cart.lines + line)
    }

    /** Whether a custom line is complete enough to add. */
    fun validCustomItem(name: String, price: String): Boolean =
        name.isNotBlank() && (price.toBigDecimalOrNull()?.let { it >= BigDecimal.ZERO } ?: false)

    /** Steps a line's quantity up or down; reaching zero removes it. */
    fun step(cart: Cart, lineId: String, delta: Int): Cart {
        val line = cart.lines.firstOrNull { it.id == lineId } ?: return cart
        // Example: quantity 1 with delta -1 reaches 0 and removes the line; a step past the
        // recorded availability leaves the cart unchanged.
        return setQuantity(cart, lineId, line.quantity + BigDecimal(delta))
    }

    /** Sets a line's quantity; anything non-positive removes it. */
    fun setQuantity(cart: Cart, lineId: String, quantity: BigDecimal): Cart {
        val line = cart.lines.firstOrNull { it.id == lineId } ?: return cart
        // Removal is checked before availability, so lowering a line to zero always works even if
        // stock has since dropped below its quantity.
        if (quantity <= BigDecimal.ZERO) return remove(cart, lineId)
        // A quantity past the line's recorded available stock is refused, as in [add].
        if (line.available != null && quantity > line.available) return cart
        return cart.copy(
            lines = cart.lines.map { if (it.id == lineId) it.copy(quantity = quantity) else it },
        )
    }

    /** Parses typed quantity text; garbage leaves the cart untouched. */
    fun setQuantity(cart: Cart, lineId: String, text: String): Cart {
        // The typed value is not rounded, so fractional quantities such as 0.5 are accepted.
        val quantity = text.toBigDecimalOrNull() ?: return cart
        return setQuantity(cart, lineId, quantity)
    }

    fun remove(cart: Cart, lineId: String): Cart =
        cart.copy(lines = cart.lines.filterNot { it.id == lineId })

    /** Opens the PIN prompt to void a line. */
    fun beginVoid(state: CheckoutState, lineId: String): CheckoutState =
        if (state.cart.lines.isEmpty() || state.cart.lines.none { it.id == lineId }) state
        else state.copy(voiding = VoidPrompt(lineId))

    fun cancelVoid(state: CheckoutState): CheckoutState = state.copy(voiding = null)

    fun voidDigit(state: CheckoutState, digit: Char, now: Instant): CheckoutState {
        val prompt = state.voiding ?: return state
        return state.copy(voiding = prompt.copy(entry = PinEntryMachine.digit(prompt.entry, digit, now)))
    }

    fun voidBackspace(state: CheckoutState): CheckoutState {
        val prompt = state.voiding ?: return state
        return state.copy(voiding = prompt.copy(entry = PinEntryMachine.backspace(prompt.entry)))
    }

    fun canConfirmVoid(state: CheckoutState, now: Instant): Boolean =
        state.voiding?.let { PinEntryMachine.submittable(it.entry, now) } ?: false

    /**
     * Applies the result of a step-up void verification. Only a role permitted
     * by [VoidAuthority] can void a line. Removing the line also returns a
     * [VoidedLine] recording who authorised the void and when.
     */
    fun resolveVoid(
        state: CheckoutState,
        verification: VoidVerification,
        now: Instant,
        ids: () -> String = { UUID.randomUUID().toString() },
    ): VoidResolution {
        // Without an open prompt the state is returned as is and nothing is voided.
        val prompt = state.voiding ?: return VoidResolution(state, null)
        // The line may have gone since the prompt opened; the prompt is then closed and nothing is
        // voided.
        val line = state.cart.lines.firstOrNull { it.id == prompt.lineId }
            ?: return VoidResolution(state.copy(voiding = null), null)
        return when (verification) {
            is VoidVerification.Verified ->
                if (VoidAuthority.permits(verification.role)) {
                    // The VoidedLine takes the line's total and the cart's draftId before the line
                    // is removed from the cart.
                    VoidResolution(
                        checkout = state.copy(cart = remove(state.cart, line.id), voiding = null),
                        voided = VoidedLine(
                            id = ids(),
                            draftId = state.cart.draftId,
                            product = line.product,
                            name = line.name,
                            quantity = line.quantity,
                            unitPrice = line.unitPrice,
                            lineTotal = line.lineTotal,
                            authorisedByUserId = verification.userId,
                            occurredAt = now,
                        ),
                    )
                } else {
                    // A verified PIN without void rights keeps the prompt open with an error and
                    // leaves the cart untouched.
                    resolveVoidKeep(
                        state,
                        prompt,
                        PinEntryMachine.errored(
                            prompt.entry,
                            "Your PIN doesn't allow voids. Only the business owner can void a line.",
                        ),
                    )
                }
            VoidVerification.Incorrect ->
                resolveVoidKeep(
                    state,
                    prompt,
                    PinEntryMachine.errored(prompt.entry, PinSignInFailure.WrongPin(null).message),
                )
            is VoidVerification.Locked ->
                resolveVoidKeep(
                    state,
                    prompt,
                    prompt.entry.copy(
                        digits = "",
                        lockedUntil = verification.until,
                        message = "Too many incorrect attempts.",
                    ),
                )
            // Recovery closes the prompt without voiding anything.
            VoidVerification.RecoveryRequired -> VoidResolution(state.copy(voiding = null), null)
        }
    }

    private fun resolveVoidKeep(state: CheckoutState, prompt: VoidPrompt, entry: PinEntry): VoidResolution =
        VoidResolution(state.copy(voiding = prompt.copy(entry = entry)), voided = null)

    /**
     * Sets a per-line discount. Blank text clears it. The discount is clamped
     * between zero and the line gross so it cannot drive the line negative.
     */
    fun setLineDiscount(cart: Cart, lineId: String, text: String): Cart {
        val line = cart.lines.firstOrNull { it.id == lineId } ?: return cart
        // Blank text clears the discount to zero, but unparseable text leaves the cart unchanged.
        val amount = if (text.isBlank()) BigDecimal.ZERO else text.toBigDecimalOrNull() ?: return cart
        // Example: gross 10.00 and text "12.345" rounds to 12.35, then clamps to 10.00; "-3"
        // becomes 0.00.
        val clamped = money(amount).coerceIn(BigDecimal.ZERO, line.gross)
        return cart.copy(
            lines = cart.lines.map { if (it.id == lineId) it.copy(discount = clamped) else it },
        )
    }

    /**
     * Sets the order-level discount. A percentage is capped at 100. Zero,
     * negative or unparseable input clears it.
     */
    fun setDiscount(cart: Cart, kind: DiscountKind, text: String): Cart {
        val value = text.toBigDecimalOrNull()
        if (value == null || value <= BigDecimal.ZERO) return cart.copy(discount = null)
        val capped = when (kind) {
            // Only percentages are capped here; a FIXED amount is limited against the subtotal in
            // orderDiscount.
            DiscountKind.PERCENT -> value.min(BigDecimal(100))
            DiscountKind.FIXED -> value
        }
        return cart.copy(discount = Discount(kind, capped))
    }

    /** The order discount resolved to money, never more than the subtotal. */
    fun orderDiscount(subtotal: BigDecimal, discount: Discount?): BigDecimal {
        if (discount == null) return money(BigDecimal.ZERO)
        val raw = when (discount.kind) {
            DiscountKind.PERCENT ->
                subtotal.multiply(discount.value).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
            DiscountKind.FIXED -> discount.value
        }
        // Example: a FIXED discount of 50 on a subtotal of 30.00 resolves to 30.00.
        return money(raw).coerceIn(money(BigDecimal.ZERO), subtotal)
    }

    /**
     * The note is capped at 500 characters; trimming happens only when the order is built.
     */
    fun setNote(cart: Cart, note: String): Cart = cart.copy(note = note.take(500))

    /**
     * A blank id becomes null, so blocker treats it as no customer chosen.
     */
    fun setCustomer(cart: Cart, customerId: String?): Cart =
        cart.copy(customerId = customerId?.takeIf { it.isNotBlank() })

    /** Change owed for the tendered amount, or null when it is unparseable or short of the total. */
    fun change(total: BigDecimal, tendered: String): BigDecimal? {
        val amount = tendered.toBigDecimalOrNull() ?: return null
        // Tendering exactly the total gives 0.00; example: total 12.40 and "20" give 7.60.
        return if (amount >= total) money(amount - total) else null
    }

    /**
     * A handful of quick-tender buttons for a cash sale - the total itself plus
     * the next few round amounts above it.
     */
    fun quickAmounts(total: BigDecimal): List<BigDecimal> {
        // A zero or negative total offers no quick-tender buttons.
        if (total <= BigDecimal.ZERO) return emptyList()
        // Example: a total of 7.35 gives 7.35, 10.00, 20.00, 50.00; a total above 500 gives only
        // the total itself.
        val whole = money(total)
        // Round note and coin amounts, keeping the first three above the exact total.
        val notes = listOf(1, 2, 5, 10, 20, 50, 100, 200, 500).map { BigDecimal(it) }
        val above = notes.filter { it > whole }
            .take(3)
            .map { money(it) }
        // Every amount has scale 2, so distinct compares like values.
        return (listOf(whole) + above).distinct().take(4)
    }

    /** Why the sale cannot be taken yet, or null when it can. */
    fun blocker(
        cart: Cart,
        method: PaymentMethod,
        tendered: String,
        shiftOpen: Boolean,
    ): String? = when {
        // Checks run in this order, and only the first failing reason is shown.
        cart.isEmpty -> "Add something to the cart first."
        !shiftOpen -> "Start your shift before making a sale."
        // A payment method that requires a customer needs one chosen.
        method.requiresCustomer && cart.customerId == null ->
            "Choose a customer for a ${method.label.lowercase()} sale."
        // A blank tender does not block the sale; only a parseable amount short of the total, or
        // unparseable text, does.
        method.takesTender && tendered.isNotBlank() && change(cart.total, tendered) == null ->
            "Cash tendered is less than the total."
        else -> null
    }

    /** Builds the sale order from the cart; a blank note becomes null. */
    fun order(cart: Cart): SaleOrder = SaleOrder(
        lines = cart.lines.map {
            SaleLine(
                product = it.product,
                name = it.name,
                quantity = it.quantity,
                unitPrice = it.unitPrice,
                unitCost = it.unitCost,
                lineTotal = it.lineTotal,
            )
        },
        subtotal = cart.subtotal,
        discountTotal = cart.orderDiscount,
        total = cart.total,
        customerId = cart.customerId,
        note = cart.note.trim().takeIf { it.isNotBlank() },
        draftId = cart.draftId,
    )

    /**
     * Products matching the search text and an optional stock filter. Blank
     * search and a null band return the whole list unchanged.
     */
    fun filter(
        products: List<LocalProduct>,
        stockLevels: Map<String, BigDecimal>,
        query: String,
        band: StockBand?,
    ): List<LocalProduct> = products.filter { product ->
        val matchesText = query.isBlank() ||
            product.name.contains(query.trim(), ignoreCase = true) ||
            (product.barcode?.contains(query.trim()) == true) ||
            (product.sku?.contains(query.trim(), ignoreCase = true) == true)
        // A product with no entry in stockLevels is banded as OUT, so it appears under the OUT
        // filter.
        val matchesStock = band == null || band(stockLevels[product.id]) == band
        matchesText && matchesStock
    }
}
