/*
 * Shows one stock exception with its type, resulting stock and status, and sends acknowledge or
 * resolve-with-note requests to the model. The exception is looked up by id in state.exceptions,
 * falling back to the one the dialog was opened with. This way the dialog reflects the model's
 * updates while it stays open.
 */
package zw.co.ambassador.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import zw.co.ambassador.pos.data.StockException

/** A stock problem the shop must look at: acknowledge it, or resolve it with a note. */
@Composable
fun StockExceptionDialog(state: PosUiState, actions: PosActions, picked: StockException, onDismiss: () -> Unit) {
    // The model's copy shows the acknowledgement once it lands.
    val exception = state.exceptions.firstOrNull { it.id == picked.id } ?: picked
    var note by rememberSaveable { mutableStateOf("") }
    ShellDialog(state.products.firstOrNull { it.id == exception.productId }?.name ?: "Stock problem", onDismiss) {
        Text("${exception.type.spoken()}: stock ${Quantity.display(exception.resultingQuantity)}")
        Text("Status: ${exception.status.lowercase()}")
        // The button is disabled once acknowledgedAt is set, so a second acknowledgement cannot be
        // sent from this dialog.
        AmbassadorSecondaryButton("Acknowledge", { actions.acknowledgeShopIssue(exception) }, enabled = exception.acknowledgedAt == null)
        AmbassadorTextField(note, { note = it }, "What was done")
        AmbassadorAccentButton("Resolve", { actions.resolveException(exception, note) })
    }
}
