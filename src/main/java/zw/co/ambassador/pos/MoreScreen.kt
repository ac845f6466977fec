/*
 * Lists the till's secondary entries, each a title and a one-line detail drawn from the UI state.
 * Taps go to callbacks supplied by the shell, except Sync now, which calls the retry action
 * directly. Nothing here changes state itself.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The rest of the till: shop, last receipt, security, shift and licence. */
@Composable
fun MoreScreen(state: PosUiState, actions: PosActions, onPickShop: () -> Unit, onReceipt: () -> Unit, onSecurity: () -> Unit, onShift: () -> Unit, onLicensing: () -> Unit) {
    Column(Modifier.testTagged(TestTags.MORE_LIST).fillMaxSize()) {
        MoreEntry("Shop", state.shop?.name ?: "No shop", onClick = onPickShop)
        MoreEntry("Last receipt", state.receipt?.receiptNumber ?: "No sale yet", onClick = onReceipt)
        MoreEntry("Shift and cash", if (state.currentShift == null) "No shift open" else "Shift open", onClick = onShift)
        MoreEntry("Security", "Change PIN, lock, log out", TestTags.NAV_SETTINGS, onSecurity)
        MoreEntry("Licence", "Valid until ${Presentation.validUntil(state.entitlement?.validUntil)}", TestTags.NAV_LICENSING, onLicensing)
        // The detail comes from Presentation, using the pending count and the busy flag, the same
        // inputs the shell uses for its own sync state.
        MoreEntry("Sync now", Presentation.syncLabel(Presentation.syncState(state.pending, state.busy), state.pending), onClick = actions.retrySync)
    }
}

/**
 * A test tag is applied only when one is given, ahead of clickable, so tagged and untagged rows
 * respond to taps the same way.
 */
@Composable
private fun MoreEntry(title: String, detail: String, tag: String? = null, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        modifier = (if (tag != null) Modifier.testTagged(tag) else Modifier).clickable(onClick = onClick),
    )
}
