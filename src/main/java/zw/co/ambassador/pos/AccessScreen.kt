package zw.co.ambassador.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Signed in, but the till can't open: a licence to renew, no shop to work in, a shop to choose,
 * or a device to recover.
 */
@Composable
fun AccessScreen(state: PosUiState, actions: PosActions) {
    StageColumn(state.message, state.busy) {
        when (state.stage) {
            "LOCKED" -> {
                StageTitle("Renew your licence")
                Text("The till opens again once this business's licence is confirmed.")
                LicensingPanel(state, actions)
            }
            "DENIED" -> {
                StageTitle("No shop to work in")
                Text("You don't have access to a shop yet. Ask the owner to give you access, then try again.")
                AmbassadorAccentButton("Try again", actions.resume, Modifier.fillMaxWidth())
            }
            "SHOP_SELECT" -> {
                StageTitle("Choose a shop")
                ShopList(state, actions.switchShop)
            }
            else -> {
                // RECOVERY_REQUIRED and the recovery steps: this device must be signed in again.
                StageTitle("Sign in again")
                Text("This device can no longer open the till with its PIN. Sign in again with your mobile number and PIN.")
            }
        }
        AmbassadorSecondaryButton("Log out", actions.logout, Modifier.fillMaxWidth())
    }
}
