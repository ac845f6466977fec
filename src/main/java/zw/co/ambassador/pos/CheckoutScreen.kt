package zw.co.ambassador.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.delay
import zw.co.ambassador.pos.domain.PaymentMethod

/**
 * The SELL destination: pick products into the cart, adjust the cart, take payment, then show the
 * receipt. The cart lives in the model (state.checkout); only the step, the chosen method and the
 * typed tender are local, keyed on the cart's draft id so a new sale starts clean.
 */
@Composable
fun CheckoutScreen(
    state: PosUiState,
    actions: PosActions,
    onOpenDrawer: () -> Unit,
    onPickShop: () -> Unit,
    onShift: () -> Unit,
    onAddProduct: () -> Unit,
    onHome: () -> Unit,
    statusChip: @Composable () -> Unit,
) {
    val checkout = state.checkout
    val cart = checkout.cart
    val completed = checkout.completed
    // The same test the model makes before it charges.
    val shiftOpen = state.currentShift?.session?.status == "OPEN"
    var step by rememberSaveable(cart.draftId) { mutableStateOf(CheckoutStep.PICK) }
    val method = remember(cart.draftId) { mutableStateOf(PaymentMethod.CASH) }
    val tendered = remember(cart.draftId) { mutableStateOf("") }
    var editingLine by remember { mutableStateOf<String?>(null) }
    var choosingCustomer by remember { mutableStateOf(false) }
    var addingCustom by remember { mutableStateOf(false) }
    val canGoBack = completed == null && step != CheckoutStep.PICK
    // Steps are declared in flow order, so back is the previous ordinal.
    val back = { step = CheckoutStep.entries[step.ordinal - 1] }
    BackHandler(enabled = canGoBack, onBack = back)

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = AmbassadorDimensions.topBarRow).testTagged(TestTags.CHECKOUT_HEADER).padding(end = AmbassadorSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canGoBack) {
                IconButton(back, Modifier.testTagged(TestTags.CHECKOUT_BACK)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            } else {
                IconButton(onOpenDrawer) { Icon(Icons.Filled.Menu, "Menu") }
            }
            Column(Modifier.weight(1f).clickable(onClick = onPickShop)) {
                Text(
                    when {
                        completed != null -> "Sale complete"
                        step == CheckoutStep.CART -> "Cart"
                        step == CheckoutStep.PAY -> "Payment"
                        else -> "Sell"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                state.shop?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
            }
            statusChip()
        }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        when {
            completed != null -> CheckoutSuccess(state, actions, onHome)
            step == CheckoutStep.PICK -> CheckoutPickStep(state, actions, shiftOpen, onShift, onAddProduct, onCustomItem = { addingCustom = true }, onViewCart = { step = CheckoutStep.CART })
            step == CheckoutStep.CART -> CheckoutCartStep(cart, actions, onEditQuantity = { editingLine = it }, onPay = { step = CheckoutStep.PAY })
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AmbassadorSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md),
            ) {
                CheckoutTotalRow(cart.total)
                CheckoutPayStepCustomer(state.customers.firstOrNull { it.id == cart.customerId }, { choosingCustomer = true }, method)
                if (method.value.takesTender) CheckoutPayStepTendered(tendered, cart, Checkout.change(cart.total, tendered.value))
                val blocker = Checkout.blocker(cart, method.value, tendered.value, shiftOpen)
                if (!shiftOpen) ShiftPrompt(onShift)
                else blocker?.let { Text(it, style = MaterialTheme.typography.bodyMedium.copy(color = AmbassadorColors.Warning)) }
                AmbassadorAccentButton(
                    "Charge ${Money.display(cart.total)}",
                    { actions.completeCheckout(method.value, tendered.value) },
                    Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_CHARGE),
                    enabled = blocker == null && !state.busy,
                )
            }
        }
    }

    cart.lines.firstOrNull { it.id == editingLine }?.let { line ->
        CheckoutQuantityDialog(line, state.busy, actions, onClose = { editingLine = null })
    }
    if (addingCustom) CheckoutCustomItemDialog(actions, onClose = { addingCustom = false })
    if (choosingCustomer) {
        val close = { choosingCustomer = false }
        CheckoutDialog(
            "Choose customer", confirm = "No customer", onConfirm = { actions.setCustomer(null); close() }, onDismiss = close,
        ) {
            if (state.customers.isEmpty()) Text("This shop has no customers yet.")
            state.customers.forEach { customer ->
                TextButton({ actions.setCustomer(customer.id); close() }, Modifier.fillMaxWidth()) {
                    Text("${customer.name} · ${customer.mobileNumber}", Modifier.fillMaxWidth())
                }
            }
        }
    }
    checkout.voiding?.let { prompt -> CheckoutVoidDialog(checkout, prompt, state.busy, actions) }
}

@Composable
private fun CheckoutPickStep(
    state: PosUiState,
    actions: PosActions,
    shiftOpen: Boolean,
    onShift: () -> Unit,
    onAddProduct: () -> Unit,
    onCustomItem: () -> Unit,
    onViewCart: () -> Unit,
) {
    val cart = state.checkout.cart
    var query by rememberSaveable { mutableStateOf("") }
    var band by rememberSaveable { mutableStateOf<StockBand?>(null) }
    val shown = remember(state.products, state.stockLevels, query, band) { Checkout.filter(state.products, state.stockLevels, query, band) }
    Column(Modifier.fillMaxSize().testTagged(TestTags.PRODUCT_PICKER)) {
        AmbassadorTextField(
            query, { query = it }, "Search products",
            Modifier.fillMaxWidth().padding(horizontal = AmbassadorSpacing.lg).testTagged(TestTags.CHECKOUT_SEARCH),
            placeholder = "Name, barcode or SKU", imeAction = ImeAction.Search,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(AmbassadorSpacing.sm).testTagged(TestTags.SELL_PRODUCT_SELECTOR),
            horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm),
        ) {
            AmbassadorChip("All", band == null, { band = null })
            StockBand.entries.forEach { AmbassadorChip(it.label, band == it, { band = it }) }
        }
        LazyColumn(Modifier.weight(1f).testTagged(TestTags.CHECKOUT_PRODUCT_LIST)) {
            if (!shiftOpen) item { CheckoutPickStepItem(onShift) }
            items(shown.size, key = { shown[it].id }, contentType = PickStepContentType({ "product" }, shown)) { index ->
                PickStepItemContent(shown, state, cart, actions.addToCart)(this, index)
            }
            item {
                Column(Modifier.padding(AmbassadorSpacing.lg), verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
                    if (state.products.isEmpty()) {
                        Text("No products yet. Add one to start selling.", style = MaterialTheme.typography.bodyMedium)
                        AmbassadorSecondaryButton("Add product", onAddProduct, Modifier.fillMaxWidth())
                    } else if (shown.isEmpty()) {
                        Text("No products match.", style = MaterialTheme.typography.bodyMedium)
                    }
                    AmbassadorSecondaryButton("Sell a custom item", onCustomItem, Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_CUSTOM_ITEM))
                }
            }
        }
        if (!cart.isEmpty) {
            Row(
                Modifier.fillMaxWidth().background(AmbassadorColors.Brand).clickable(onClick = onViewCart)
                    .testTagged(TestTags.CHECKOUT_CART_BAR).padding(AmbassadorSpacing.lg),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                val count = cart.itemCount
                val onBrand = MaterialTheme.typography.titleMedium.copy(color = Color.White)
                Text("${Quantity.display(count)} ${if (count.compareTo(BigDecimal.ONE) == 0) "item" else "items"}", style = onBrand)
                Text("View cart · ${Money.display(cart.total)}", style = onBrand)
            }
        }
    }
}

@Composable
private fun CheckoutCartStep(cart: Cart, actions: PosActions, onEditQuantity: (String) -> Unit, onPay: () -> Unit) {
    var kind by remember(cart.draftId) { mutableStateOf(cart.discount?.kind ?: DiscountKind.PERCENT) }
    var discount by remember(cart.draftId) { mutableStateOf(cart.discount?.value?.toPlainString().orEmpty()) }
    LazyColumn(
        Modifier.fillMaxSize().testTagged(TestTags.CHECKOUT_CART_LIST),
        contentPadding = PaddingValues(AmbassadorSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md),
    ) {
        if (cart.isEmpty) item { Text("The cart is empty.", style = MaterialTheme.typography.bodyMedium) }
        items(cart.lines, key = { it.id }) { line -> CheckoutCartLine(line, actions, onEditQuantity) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
                // Switching the kind re-applies the typed value under the new reading.
                AmbassadorChip("Percent", kind == DiscountKind.PERCENT, { kind = DiscountKind.PERCENT; actions.setOrderDiscount(kind, discount) }, Modifier.testTagged(TestTags.CHECKOUT_DISCOUNT_PERCENT))
                AmbassadorChip("Amount", kind == DiscountKind.FIXED, { kind = DiscountKind.FIXED; actions.setOrderDiscount(kind, discount) }, Modifier.testTagged(TestTags.CHECKOUT_DISCOUNT_FIXED))
            }
            AmbassadorTextField(
                discount, { discount = Quantity.sanitize(it); actions.setOrderDiscount(kind, discount) },
                if (kind == DiscountKind.PERCENT) "Order discount (%)" else "Order discount ($)",
                Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_DISCOUNT),
                keyboardType = KeyboardType.Decimal,
                support = cart.orderDiscount.takeIf { it.signum() > 0 }?.let { "Takes ${Money.display(it)} off." },
            )
        }
        item {
            AmbassadorTextField(cart.note, actions.setNote, "Note", Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_NOTE), imeAction = ImeAction.Done)
        }
        item { CheckoutTotalRow(cart.total) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                AmbassadorSecondaryButton("Clear sale", actions.clearSale, Modifier.weight(1f), enabled = !cart.isEmpty)
                AmbassadorAccentButton("Take payment", onPay, Modifier.weight(1f).testTagged(TestTags.CHECKOUT_CONFIRM), enabled = !cart.isEmpty)
            }
        }
    }
}

@Composable
private fun CheckoutCartLine(line: CartLine, actions: PosActions, onEditQuantity: (String) -> Unit) {
    var discount by remember(line.id) { mutableStateOf(if (line.discount.signum() == 0) "" else line.discount.toPlainString()) }
    Column(
        Modifier.fillMaxWidth().background(AmbassadorColors.Card, AmbassadorShapes.card).padding(AmbassadorSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(line.name, style = MaterialTheme.typography.titleMedium)
                Text("${Quantity.display(line.quantity)} × ${Money.display(line.unitPrice)}", style = MaterialTheme.typography.bodySmall)
            }
            Text(Money.display(line.lineTotal), style = MaterialTheme.typography.titleMedium)
            IconButton({ actions.requestVoid(line.id) }, Modifier.testTagged(TestTags.cartVoid(line.id))) { Icon(Icons.Filled.Delete, "Void line") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ actions.changeQuantity(line.id, -1) }, Modifier.testTagged(TestTags.cartMinus(line.id))) { Text("−", style = MaterialTheme.typography.titleLarge) }
            IconButton({ onEditQuantity(line.id) }) { Text(Quantity.display(line.quantity), style = MaterialTheme.typography.titleMedium) }
            IconButton({ actions.changeQuantity(line.id, 1) }, Modifier.testTagged(TestTags.cartPlus(line.id))) { Icon(Icons.Filled.Add, "One more") }
            AmbassadorTextField(
                discount, { discount = Quantity.sanitize(it); actions.setItemDiscount(line.id, discount) }, "Discount",
                Modifier.weight(1f).testTagged(TestTags.cartDiscount(line.id)), keyboardType = KeyboardType.Decimal,
            )
        }
    }
}

/** The sale total as one merged, tagged row. */
@Composable
private fun CheckoutTotalRow(total: BigDecimal) {
    Row(
        Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_TOTAL).semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Total", style = MaterialTheme.typography.titleMedium)
        Text(Money.display(total), style = MaterialTheme.typography.headlineSmall)
    }
}

@Composable
private fun CheckoutSuccess(state: PosUiState, actions: PosActions, onHome: () -> Unit) {
    val completed = state.checkout.completed ?: return
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AmbassadorSpacing.lg).testTagged(TestTags.CHECKOUT_SUCCESS),
        verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md),
    ) {
        Text(Money.display(completed.total), style = AmbassadorMoneyStyle)
        Text("Paid by ${completed.method.label.lowercase()} · ${completed.receiptNumber}", style = MaterialTheme.typography.bodyMedium)
        completed.changeDue?.let { Text("Change due ${Money.display(it)}", style = MaterialTheme.typography.titleLarge) }
        // The shop's latest stored receipt is shown once it is this sale's; until then, the checkout's own copy.
        Text(
            state.receipt?.takeIf { it.id == completed.receiptId }?.body ?: completed.receiptBody,
            Modifier.fillMaxWidth().background(AmbassadorColors.Card, AmbassadorShapes.card).padding(AmbassadorSpacing.lg),
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
        AmbassadorSecondaryButton("Share receipt", actions.shareReceipt, Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_SHARE))
        AmbassadorAccentButton("New sale", actions.startNewSale, Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_NEW_SALE))
        // Done also clears the finished sale, so coming back to Sell starts a fresh one.
        TextButton({ actions.startNewSale(); onHome() }, Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_DONE)) { Text("Done") }
    }
}

/** Types a line's quantity: whole steps with − and +, or any positive amount typed. */
@Composable
private fun CheckoutQuantityDialog(line: CartLine, busy: Boolean, actions: PosActions, onClose: () -> Unit) {
    var text by remember(line.id) { mutableStateOf(Quantity.display(line.quantity)) }
    CheckoutDialog(
        line.name, confirm = "Set quantity", confirmTag = TestTags.SELL_COMPLETE,
        confirmEnabled = Presentation.canCompleteSale(true, text, busy, line.available),
        onConfirm = { actions.setQuantity(line.id, text); onClose() }, onDismiss = onClose,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ text = Quantity.step(text, -1) }, Modifier.testTagged(TestTags.SELL_QUANTITY_MINUS), enabled = Quantity.canDecrease(text)) { Text("−", style = MaterialTheme.typography.titleLarge) }
            AmbassadorTextField(text, { text = Quantity.sanitize(it) }, "Quantity", Modifier.weight(1f).testTagged(TestTags.SELL_QUANTITY), keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done)
            IconButton({ text = Quantity.step(text, 1) }, Modifier.testTagged(TestTags.SELL_QUANTITY_PLUS)) { Icon(Icons.Filled.Add, "One more") }
        }
        line.available?.let { available -> Presentation.insufficientStock(text, available) }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium.copy(color = AmbassadorColors.Danger))
        }
        Text(Money.display(Money.lineTotal(line.unitPrice, text)), Modifier.testTagged(TestTags.SELL_TOTAL), style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun CheckoutCustomItemDialog(actions: PosActions, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    CheckoutDialog(
        "Custom item", confirm = "Add to cart", confirmEnabled = Checkout.validCustomItem(name, price),
        onConfirm = { actions.addCustomItem(name, price); onClose() }, onDismiss = onClose,
    ) {
        AmbassadorTextField(name, { name = it }, "Item name", Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_CUSTOM_NAME))
        AmbassadorTextField(price, { price = Quantity.sanitize(it) }, "Price", Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_CUSTOM_PRICE), keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done)
    }
}

/** The owner's PIN step-up before a line leaves the cart; the digits go to the model. */
@Composable
private fun CheckoutVoidDialog(checkout: CheckoutState, prompt: VoidPrompt, busy: Boolean, actions: PosActions) {
    val entry = prompt.entry
    var now by remember { mutableStateOf(Instant.now()) }
    // While the prompt is locked out, the countdown ticks each second.
    LaunchedEffect(entry.lockedUntil) {
        now = Instant.now()
        while (PinEntryMachine.isLocked(entry, now)) { delay(1_000); now = Instant.now() }
    }
    CheckoutDialog(
        "Owner PIN to void", TestTags.CHECKOUT_VOID_DIALOG,
        confirm = "Void line", confirmTag = TestTags.CHECKOUT_VOID_CONFIRM,
        confirmEnabled = Checkout.canConfirmVoid(checkout, now) && !busy,
        onConfirm = actions.confirmVoidPin, onDismiss = actions.cancelVoidAuthorisation, dismissTag = TestTags.CHECKOUT_VOID_CANCEL,
    ) {
        checkout.cart.lines.firstOrNull { it.id == prompt.lineId }?.let {
            Text("${Quantity.display(it.quantity)} × ${it.name} · ${Money.display(it.lineTotal)}", Modifier.testTagged(TestTags.CHECKOUT_VOID_SUMMARY))
        }
        Text(
            "●".repeat(entry.digits.length) + "○".repeat(PinEntryMachine.LENGTH - entry.digits.length),
            Modifier.fillMaxWidth().testTagged(TestTags.PIN_DOTS),
            style = MaterialTheme.typography.headlineSmall,
        )
        (PinEntryMachine.countdownLabel(entry, now) ?: entry.message)?.let {
            Text(it, Modifier.testTagged(TestTags.PIN_MESSAGE), style = MaterialTheme.typography.bodyMedium.copy(color = AmbassadorColors.Danger))
        }
        listOf("123", "456", "789", " 0<").forEach { keys ->
            Row(Modifier.fillMaxWidth()) {
                keys.forEach { key ->
                    when (key) {
                        ' ' -> Spacer(Modifier.weight(1f))
                        '<' -> TextButton(actions.deleteVoidPin, Modifier.weight(1f).testTagged(TestTags.PIN_BACKSPACE)) { Text("⌫", style = MaterialTheme.typography.titleLarge) }
                        else -> TextButton({ actions.enterVoidPinDigit(key) }, Modifier.weight(1f).testTagged(TestTags.pinDigit(key))) { Text("$key", style = MaterialTheme.typography.titleLarge) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CheckoutDialog(
    title: String,
    tag: String? = null,
    confirm: String,
    confirmTag: String? = null,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm, confirmTag?.let { Modifier.testTagged(it) } ?: Modifier, enabled = confirmEnabled) { Text(confirm) } },
        dismissButton = { TextButton(onDismiss, dismissTag?.let { Modifier.testTagged(it) } ?: Modifier) { Text("Cancel") } },
        modifier = tag?.let { Modifier.testTagged(it) } ?: Modifier,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(AmbassadorSpacing.sm), content = content) },
    )
}
