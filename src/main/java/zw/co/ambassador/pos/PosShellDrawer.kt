/*
 * Renders the point-of-sale shell's navigation drawer and turns each entry tap into a write to
 * shared Compose state, a caller-supplied callback or a snackbar notice. The caller passes state
 * holders for the selected destination and three dialog flags, along with the drawer state and a
 * coroutine scope. invoke reads the destination to mark the current entry, and tapped entries
 * write those same holders. Closing the drawer and showing notices both go through
 * closePosShellDrawer and notifyPosShell, which receive the passed-in scope.
 */
package zw.co.ambassador.pos

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own, because every holder is passed in. An entry's visible effect
 * therefore depends on the code that reads showShift, showStaff, showSecurity and
 * destinationState.
 */
internal class PosShellDrawer(
    private val state: PosUiState,
    private val home: HomeSnapshot,
    private val destinationState: MutableState<PrimaryDestination>,
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val openActionCentre: () -> Unit,
    private val openReports: () -> Unit,
    private val actions: PosActions,
    private val uriHandler: UriHandler,
    private val snackbar: SnackbarHostState,
    private val showShift: MutableState<Boolean>,
    private val showStaff: MutableState<Boolean>,
    private val showSecurity: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * drawer(). The Staff entry also calls actions.loadAssignments() after raising its flag, so
     * the assignment load starts before the drawer closes.
     */
    @Composable operator fun invoke() {
        // Reading the value during composition makes this recompose when onDestination writes a
        // new destination, so the highlighted entry follows the selection.
        val destination = destinationState.value
        // Dialog entries set their flag before closing the drawer. Unfinished features close it
        // first, then show a snackbar. Transactions and Reports both open reports, and the action
        // centre does not close the drawer here. If the website cannot be opened, the address is
        // shown in a snackbar instead.
        AmbassadorDrawerContent(
            state = state,
            selected = destination,
            pendingOrders = home.pendingOrders,
            actions =
                DrawerActions(
                    onDestination = { d -> destinationState.value = d; closePosShellDrawer(drawerScope, drawerState) },
                    onOrders = { closePosShellDrawer(drawerScope, drawerState); notifyPosShell(drawerScope, snackbar, "Orders are coming soon to Kestrel Till.") },
                    onActionCentre = openActionCentre,
                    onOnlineCatalog = { closePosShellDrawer(drawerScope, drawerState); notifyPosShell(drawerScope, snackbar, "Your online catalogue is coming soon to Kestrel Till.") },
                    onFinance = { showShift.value = true; closePosShellDrawer(drawerScope, drawerState) },
                    onCoupons = { closePosShellDrawer(drawerScope, drawerState); notifyPosShell(drawerScope, snackbar, "Coupons are coming soon to Kestrel Till.") },
                    onTransactions = openReports,
                    onReports = openReports,
                    onStaff = { showStaff.value = true; actions.loadAssignments(); closePosShellDrawer(drawerScope, drawerState) },
                    onManage = { showSecurity.value = true; closePosShellDrawer(drawerScope, drawerState) },
                    onOpenWeb = { closePosShellDrawer(drawerScope, drawerState); try { uriHandler.openUri("https://web.kestrel.example") } catch (_: Throwable) { notifyPosShell(drawerScope, snackbar, "Open https://web.kestrel.example in your browser.") } },
                ),
        )
    }
}
