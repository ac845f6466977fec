/*
 * Shows the owner's licence from PosUiState and wires its buttons to PosActions. The heading
 * depends on whether the entitlement's end date is still active. The middle offers a quote request
 * until state.quote is set, then shows the quote's lines with an EcoCash payer field. A payment
 * status line and a check button appear whenever state.licensePayment exists. LicensingDialog
 * wraps the same panel in a ShellDialog, so both show identical content.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/** The licence: its end date, a refresh, a renewal quote and paying it with EcoCash. */
@Composable
fun LicensingPanel(state: PosUiState, actions: PosActions, modifier: Modifier = Modifier) {
    // Seeded once from the owner's primary mobile, or empty with no owner, and kept across
    // configuration changes; a later owner change does not overwrite what the user typed.
    var payer by rememberSaveable { mutableStateOf(state.owner?.primaryMobile.orEmpty()) }
    Column(modifier.testTagged(TestTags.LICENSING), verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
        val until = state.entitlement?.validUntil
        // A null end date goes to Presentation.licenseActive too, so that check decides how an
        // unknown date reads.
        Text(if (Presentation.licenseActive(until)) "Licence valid until ${Presentation.validUntil(until)}" else "Your licence needs renewing", style = MaterialTheme.typography.titleMedium)
        AmbassadorSecondaryButton("Refresh licence", actions.refreshAccess, Modifier.fillMaxWidth())
        val quote = state.quote
        if (quote == null) {
            AmbassadorSecondaryButton("Get a renewal quote", actions.loadPaymentOffer, Modifier.fillMaxWidth())
        } else {
            Text("Renewal ${quote.periodFrom} to ${quote.periodUntil}: ${quote.currency} ${quote.total}")
            // One row per quote line item, under the quote's total.
            for (line in quote.lineItems) Text("${line.description}: ${line.amount}")
            AmbassadorTextField(payer, { payer = it }, "EcoCash number", Modifier.fillMaxWidth(), keyboardType = KeyboardType.Phone)
            // Sends the number as it stands in the field at the time of the tap.
            AmbassadorAccentButton("Pay with EcoCash", { actions.startEcoCash(payer) }, Modifier.fillMaxWidth())
        }
        // The reason follows a colon only when present, e.g. status FAILED with reason "Cancelled"
        // reads "Payment failed: Cancelled".
        state.licensePayment?.let { payment ->
            Text("Payment ${payment.status.lowercase()}${payment.failureReason?.let { ": $it" }.orEmpty()}")
            AmbassadorSecondaryButton("Check payment", actions.finishPayment, Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun LicensingDialog(state: PosUiState, actions: PosActions, onDismiss: () -> Unit) {
    ShellDialog("Licence", onDismiss) { LicensingPanel(state, actions) }
}
