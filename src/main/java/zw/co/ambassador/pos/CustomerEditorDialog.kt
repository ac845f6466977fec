/*
 * Shows a dialog that creates a customer or edits one. Its four text fields start from the
 * customer being edited, or empty for a new one, and are passed to actions.saveCustomer before the
 * dialog closes. For an existing customer it also shows every other shop as a toggle chip. The
 * chosen shop ids go to actions.copyCustomer, and the result in state.copyResult appears only when
 * it belongs to this customer.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import zw.co.ambassador.pos.data.LocalCustomer

/** Creates a customer ([existing] null) or edits one, and copies an existing one to other shops. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CustomerEditorDialog(state: PosUiState, actions: PosActions, existing: LocalCustomer?, onDismiss: () -> Unit) {
    // rememberSaveable keeps typed text when the dialog is recreated, and existing is read only on
    // first composition, so a later change to existing does not refill the fields.
    var name by rememberSaveable { mutableStateOf(existing?.name.orEmpty()) }
    var mobile by rememberSaveable { mutableStateOf(existing?.mobileNumber.orEmpty()) }
    var email by rememberSaveable { mutableStateOf(existing?.email.orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(existing?.notes.orEmpty()) }
    // The chosen shop ids use plain remember, so unlike the text fields they are lost when the
    // dialog is recreated.
    var targets by remember { mutableStateOf(setOf<String>()) }
    ShellDialog(if (existing == null) "New customer" else existing.name, onDismiss) {
        AmbassadorTextField(name, { name = it }, "Name")
        AmbassadorTextField(mobile, { mobile = it }, "Mobile number", keyboardType = KeyboardType.Phone)
        AmbassadorTextField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
        AmbassadorTextField(notes, { notes = it }, "Notes")
        // existing is passed as it is, with null meaning a new customer, and the dialog closes
        // straight after the call without waiting for any outcome.
        AmbassadorAccentButton("Save customer", { actions.saveCustomer(existing, name, mobile, email, notes); onDismiss() })
        // For a new customer, existing?.shopId is null and no shop is excluded, but the copy
        // section below is shown only for an existing customer.
        val others = state.shops.filter { it.id != existing?.shopId }
        if (existing != null && others.isNotEmpty()) {
            HorizontalDivider()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
                // Tapping a chip toggles its id: with targets {A}, tapping A gives {} and tapping
                // B gives {A, B}.
                for (shop in others) AmbassadorChip(shop.name, shop.id in targets, { targets = if (shop.id in targets) targets - shop.id else targets + shop.id })
            }
            AmbassadorSecondaryButton("Copy to shops", { actions.copyCustomer(existing, targets.toList()) }, enabled = targets.isNotEmpty())
            // copyResult is shared state, so this line appears only when its sourceEntityId
            // matches this customer, and it shows the status in lower case.
            state.copyResult?.takeIf { it.sourceEntityId == existing.id }?.let { Text("Copy ${it.status.lowercase()}") }
        }
    }
}
