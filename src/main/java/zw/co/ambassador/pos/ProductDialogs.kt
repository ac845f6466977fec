/*
 * Two catalogue dialogs that keep field text locally and send it unparsed to PosActions. The
 * editor collects a new product and closes. The detail dialog shows one product and drives price,
 * stock operations, counts and copies. It reads the results back from PosUiState once the view
 * model updates it.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import java.math.BigDecimal
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.domain.StockOperation

/** A new product with its prices and the stock on the shelf today. */
@Composable
fun ProductEditorDialog(actions: PosActions, onDismiss: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    var cost by rememberSaveable { mutableStateOf("") }
    var opening by rememberSaveable { mutableStateOf("") }
    ShellDialog("Add product", onDismiss) {
        AmbassadorTextField(name, { name = it }, "Name")
        AmbassadorTextField(price, { price = it }, "Selling price", keyboardType = KeyboardType.Decimal)
        AmbassadorTextField(cost, { cost = it }, "Cost price", keyboardType = KeyboardType.Decimal)
        AmbassadorTextField(opening, { opening = it }, "Opening stock", keyboardType = KeyboardType.Decimal)
        // The four strings go out unparsed, blanks included. The dialog closes straight after the
        // call, whatever its outcome.
        AmbassadorAccentButton("Save product", { actions.createProduct(name, price, cost, opening); onDismiss() })
    }
}

/** One product: its price, stock, stock operations, a count, its movements and copies to other shops. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProductDetailDialog(state: PosUiState, actions: PosActions, picked: LocalProduct, onDismiss: () -> Unit) {
    // The model's copy is fresher once it has loaded (after a price change, say).
    val product = state.product?.takeIf { it.id == picked.id } ?: picked
    // A product with no entry in stockLevels reads as zero, so the label and the count review
    // compare against zero.
    val stock = state.stockLevels[product.id] ?: BigDecimal.ZERO
    // The field starts from the price as plain text, so 1E+2 shows as 100. rememberSaveable keeps
    // what was typed, so a later price change in state does not reset the field.
    var price by rememberSaveable { mutableStateOf(product.sellingPrice.toPlainString()) }
    var quantity by rememberSaveable { mutableStateOf("") }
    // operation and targets use plain remember. They return to RECEIPT and an empty set when the
    // dialog is recreated after a configuration change, while the saveable text fields keep their
    // values.
    var operation by remember { mutableStateOf(StockOperation.RECEIPT) }
    var reason by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    var counted by rememberSaveable { mutableStateOf("") }
    var targets by remember { mutableStateOf(setOf<String>()) }
    ShellDialog(product.name, onDismiss) {
        Text(Presentation.stock(stock).label)
        AmbassadorTextField(price, { price = it }, "Selling price", keyboardType = KeyboardType.Decimal)
        AmbassadorSecondaryButton("Update price", { actions.updatePrice(product, price) })
        HorizontalDivider()
        AmbassadorTextField(quantity, { quantity = it }, "Quantity", keyboardType = KeyboardType.Decimal)
        AmbassadorSecondaryButton("Add stock", { actions.addStock(product, quantity) })
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
            for (kind in StockOperation.entries) AmbassadorChip(kind.name.spoken(), kind == operation, { operation = kind })
        }
        // Only the two adjustment kinds swap the reason field for fixed chips. reason keeps any
        // text typed earlier, and no chip shows as selected until one is tapped.
        if (operation == StockOperation.ADJUSTMENT_INCREASE || operation == StockOperation.ADJUSTMENT_DECREASE) {
            // The only reasons the inventory repository takes for an adjustment.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
                for (r in listOf("CORRECTION", "FOUND_STOCK", "DATA_ENTRY_CORRECTION", "OTHER")) AmbassadorChip(r.spoken(), r == reason, { reason = r })
            }
        } else {
            AmbassadorTextField(reason, { reason = it }, "Reason")
        }
        AmbassadorTextField(note, { note = it }, "Note")
        // A blank reason is sent as null. The note is sent as typed, even when blank.
        AmbassadorSecondaryButton("Record ${operation.name.spoken()}", { actions.applyStockMovement(product, operation, quantity, reason.ifBlank { null }, note) })
        HorizontalDivider()
        // For example, with a stock of 10, typing 7 shows expected 10, counted 7 and an adjustment
        // of -3, which is physical minus stock.
        AmbassadorTextField(counted, { counted = it }, "Counted on the shelf", keyboardType = KeyboardType.Decimal)
        // The review: what the count will change, before it is confirmed.
        counted.toBigDecimalOrNull()?.let { physical ->
            Text("Expected ${Quantity.display(stock)}, counted ${Quantity.display(physical)}: adjustment ${Quantity.display(physical - stock)}")
            // The button appears only while counted parses. It sends the raw string and shares the
            // note with the Record button.
            AmbassadorSecondaryButton("Confirm count", { actions.countStock(product, counted, note) })
        }
        HorizontalDivider()
        Text("Movements", style = MaterialTheme.typography.titleMedium)
        for (movement in state.movements.filter { it.productId == product.id }) {
            Text("${movement.movementType.spoken()} ${Quantity.display(movement.quantity)}")
        }
        // Copy targets are all shops except the product's own. With no other shop, the whole copy
        // section is hidden.
        val others = state.shops.filter { it.id != product.shopId }
        if (others.isNotEmpty()) {
            HorizontalDivider()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
                // A tap toggles the shop in or out of targets by building a new set. Assigning
                // that new value to the state is what triggers recomposition.
                for (shop in others) AmbassadorChip(shop.name, shop.id in targets, { targets = if (shop.id in targets) targets - shop.id else targets + shop.id })
            }
            AmbassadorSecondaryButton("Copy to shops", { actions.copyProduct(product, targets.toList()) }, enabled = targets.isNotEmpty())
            // Only a result whose source is this product is shown, so a result left over from
            // another product stays hidden. The status is lowercased for the text.
            state.copyResult?.takeIf { it.sourceEntityId == product.id }?.let { Text("Copy ${it.status.lowercase()}") }
        }
    }
}
