/*
 * Shows one of two forms, depending on whether state holds a current shift. Without one, there is
 * only the opening float. With one, there are the shift totals, a cash-in or cash-out form and the
 * close form. Amounts go to the actions as raw strings, and some fields are cleared after a call
 * so the next entry starts empty.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/** The cashier's shift: open it with a float, pay cash in and out, close it with the counted cash. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShiftDialog(state: PosUiState, actions: PosActions, onDismiss: () -> Unit) {
    var amount by rememberSaveable { mutableStateOf("") }
    // The direction is kept as the exact string the action receives, PAY_IN or PAY_OUT, starting
    // as cash in.
    var type by rememberSaveable { mutableStateOf("PAY_IN") }
    var reason by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    var counted by rememberSaveable { mutableStateOf("") }
    var difference by rememberSaveable { mutableStateOf("") }
    // When the model opens or closes a shift, the new state switches which form is drawn.
    val shift = state.currentShift
    ShellDialog("Shift", onDismiss) {
        if (shift == null) {
            AmbassadorTextField(amount, { amount = it }, "Opening float", keyboardType = KeyboardType.Decimal)
            AmbassadorAccentButton("Open shift", { actions.openShift(amount); amount = "" })
            // Returning from the content lambda here means none of the open-shift controls render.
            return@ShellDialog
        }
        // Every money value on the open form uses the session's currency.
        val currency = shift.session.currency
        Text("Float ${Money.display(shift.session.openingFloat, currency)} · cash sales ${Money.display(shift.cashSales, currency)}")
        Text("In ${Money.display(shift.payIns, currency)} · out ${Money.display(shift.payOuts, currency)}")
        Text("Expected in the drawer: ${Money.display(shift.expectedCash, currency)}")
        HorizontalDivider()
        AmbassadorTextField(amount, { amount = it }, "Amount", keyboardType = KeyboardType.Decimal)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
            // Switching direction clears reason, because each direction has its own list and the
            // old choice may be absent from the new one.
            AmbassadorChip("Cash in", type == "PAY_IN", { type = "PAY_IN"; reason = "" })
            AmbassadorChip("Cash out", type == "PAY_OUT", { type = "PAY_OUT"; reason = "" })
        }
        // The reasons the cashier repository accepts for each direction.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
            val reasons = if (type == "PAY_IN") listOf("ADDITIONAL_FLOAT", "RETURNED_CASH", "CORRECTION", "OTHER") else listOf("PETTY_CASH", "CASH_REMOVAL", "SHOP_EXPENSE", "CORRECTION", "OTHER")
            for (r in reasons) AmbassadorChip(r.spoken(), r == reason, { reason = r })
        }
        AmbassadorTextField(note, { note = it }, "Note")
        // Amount and note are cleared after recording, but the selected reason stays.
        AmbassadorSecondaryButton(if (type == "PAY_IN") "Record cash in" else "Record cash out", { actions.recordCashInOut(type, amount, reason, note); amount = ""; note = "" })
        HorizontalDivider()
        AmbassadorTextField(counted, { counted = it }, "Counted cash", keyboardType = KeyboardType.Decimal)
        // The difference is counted minus expected. For example, counting 95 against 100 expected
        // shows -5. Nothing shows while the count does not parse.
        counted.toBigDecimalOrNull()?.let { Text("Difference ${Money.display(it - shift.expectedCash, currency)}") }
        AmbassadorTextField(difference, { difference = it }, "Reason for any difference")
        // Closing reuses the note field shared with cash movements. counted is sent raw even when
        // it does not parse.
        AmbassadorAccentButton("Close shift", { actions.closeShift(counted, difference, note); note = "" })
    }
}
