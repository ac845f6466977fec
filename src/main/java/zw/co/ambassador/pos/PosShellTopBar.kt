/*
 * Draws the app-wide top bar and, under it, a busy indicator, using only the values passed to the
 * constructor. Tapping the shop writes true into the shared showShopPicker state, and the caller
 * reacts to that. The menu button hands the captured scope and drawer state to openPosShellDrawer.
 * The trailing chip uses the same sync state and retrySync as the standalone status chips.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DrawerState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import kotlinx.coroutines.CoroutineScope

/**
 * When slateShell is true this draws nothing, so the slate layout supplies its own chrome.
 */
internal class PosShellTopBar(
    private val slateShell: Boolean,
    private val state: PosUiState,
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showShopPicker: MutableState<Boolean>,
    private val syncState: SyncState,
    private val actions: PosActions,
) {
    @Composable operator fun invoke() {
        // The app-wide top bar is shown only outside the slate shell.
        if (!slateShell) {
            // The Column stacks the progress bar directly beneath the bar. When no shop is set,
            // state.shop?.name is null and AmbassadorTopBar receives that null unchanged.
            Column {
                // Whether the shop can be switched depends on how many shops there are. The status
                // chip shows pending work and starts a sync.
                AmbassadorTopBar(
                    shopName = state.shop?.name, switchable = Presentation.shopSwitchable(state.shops.size),
                    onShopTap = { showShopPicker.value = true },
                    onMenu = { openPosShellDrawer(drawerScope, drawerState) },
                    trailing = { AmbassadorStatusChip(syncState, state.pending, actions.retrySync) },
                )
                // Shown under the top bar only while the state is busy.
                if (state.busy) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = AmbassadorColors.Brand, trackColor = AmbassadorColors.Hairline) }
            }
        }
    }
}
