/*
 * Lists the owner's shop-keeper assignments and offers a form to give a keeper access to one shop.
 * Each row shows the keeper's display name (or the mobile if there is none), the shop found by id
 * in state.shops, and the lower-cased status. Only ACTIVE rows get a Revoke button, which calls
 * actions.revokeAccess. The form keeps its shop choice, mobile and name in saveable local state
 * and sends them to actions.assignKeeper. The list shows only what the model puts in
 * state.assignments.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/** The owner's staff: who keeps which shop, giving a shop keeper access, and taking it back. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StaffScreen(state: PosUiState, actions: PosActions, onClose: () -> Unit) {
    // Starts on the current shop. It is null when there is none, which keeps Give access disabled
    // until a chip is tapped.
    var shopId by rememberSaveable { mutableStateOf(state.shop?.id) }
    var mobile by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = AmbassadorSpacing.lg)) {
        ListItem(
            headlineContent = { Text("Staff", style = MaterialTheme.typography.headlineSmall) },
            leadingContent = { IconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
        )
        if (state.assignments.isEmpty()) ListItem(headlineContent = { Text("No one has been given access yet") })
        for (assignment in state.assignments) {
            ListItem(
                headlineContent = { Text(assignment.displayName ?: assignment.mobileNumber) },
                supportingContent = { Text("${state.shops.firstOrNull { it.id == assignment.shopId }?.name ?: "A shop"} · ${assignment.status.lowercase()}") },
                trailingContent = { if (assignment.status == "ACTIVE") TextButton({ actions.revokeAccess(assignment.id) }) { Text("Revoke") } },
            )
        }
        Column(Modifier.padding(AmbassadorSpacing.lg), verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
            Text("Give a shop keeper access", style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
                // The chips act as a single choice: tapping one replaces shopId, and the selected
                // chip is the one whose id equals it.
                for (shop in state.shops) AmbassadorChip(shop.name, shop.id == shopId, { shopId = shop.id })
            }
            AmbassadorTextField(mobile, { mobile = it }, "Mobile number", Modifier.fillMaxWidth(), keyboardType = KeyboardType.Phone)
            AmbassadorTextField(name, { name = it }, "Name", Modifier.fillMaxWidth())
            // The let call only unwraps the nullable shopId. The mobile and name are sent exactly
            // as typed, with no checks on this screen.
            AmbassadorAccentButton("Give access", { shopId?.let { actions.assignKeeper(it, mobile, name) } }, Modifier.fillMaxWidth(), enabled = shopId != null)
        }
    }
}
