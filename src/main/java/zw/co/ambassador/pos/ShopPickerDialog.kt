/*
 * Shows the business's shops in a dialog and hands the tapped shop's id to actions.switchShop
 * before closing. ShopList draws one row per entry of state.shops and ticks the row whose id
 * equals state.shop's id, so no row is ticked when there is no current shop.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Picks the shop the till works in; the model checks the switch is allowed. */
@Composable
fun ShopPickerDialog(state: PosUiState, actions: PosActions, onDismiss: () -> Unit) {
    ShellDialog("Switch shop", onDismiss) {
        // The dialog closes straight after the request, whatever the model then decides about the
        // switch.
        ShopList(state) { actions.switchShop(it); onDismiss() }
    }
}

/** One row per shop, the current one ticked. Also the shop-selection stage's list. */
@Composable
internal fun ShopList(state: PosUiState, onPick: (String) -> Unit) {
    for (shop in state.shops) {
        ListItem(
            headlineContent = { Text(shop.name) },
            trailingContent = { if (shop.id == state.shop?.id) Icon(Icons.Filled.Check, "Current shop") },
            modifier = Modifier.clickable { onPick(shop.id) },
        )
    }
}
