/*
 * Composes the licensed till as a modal drawer around a scaffold whose top bar, snackbar host,
 * floating button and body are built by helpers that receive this shell's flags. Which destination
 * and which dialog show is local remembered state. It is shared by passing the MutableState
 * holders down so helpers can flip them. Everything else is read from the model's state. Drawer
 * and snackbar calls suspend, so the small helpers at the end launch them on a caller-supplied
 * scope.
 */
package zw.co.ambassador.pos

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.StockException

/**
 * The till behind the licence check: a drawer, a top bar, the current destination and the
 * dialogs its flags open. Which destination and dialog are showing is screen state, kept here;
 * everything else comes from the model's state.
 */
@Composable
fun PosShell(state: PosUiState, actions: PosActions) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val drawerScope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val uriHandler = LocalUriHandler.current
    // Plain remember, so the destination and every flag below go back to HOME and closed when the
    // activity is recreated.
    val destination = remember { mutableStateOf(PrimaryDestination.HOME) }
    val showStaff = remember { mutableStateOf(false) }
    val showShopPicker = remember { mutableStateOf(false) }
    val showProductEditor = remember { mutableStateOf(false) }
    // selectedException and detailProduct open their dialogs when non-null. editingCustomer only
    // chooses what the customer editor shows, and showCustomerEditor decides whether it opens.
    val selectedException = remember { mutableStateOf<StockException?>(null) }
    val editingCustomer = remember { mutableStateOf<LocalCustomer?>(null) }
    val showCustomerEditor = remember { mutableStateOf(false) }
    val showShift = remember { mutableStateOf(false) }
    val detailProduct = remember { mutableStateOf<LocalProduct?>(null) }
    val showReceipt = remember { mutableStateOf(false) }
    val showSecurity = remember { mutableStateOf(false) }
    val showLicensing = remember { mutableStateOf(false) }
    val showActionCentre = remember { mutableStateOf(false) }
    val showReports = remember { mutableStateOf(false) }
    // Derived afresh on each recomposition and passed down, so the drawer, top bar and body work
    // from the same snapshot.
    val home = HomePresentation.snapshot(state)
    val syncState = Presentation.syncState(state.pending, state.busy)
    // Both are reached from the drawer and elsewhere, so each closes the drawer itself.
    val openActionCentre = { showActionCentre.value = true; actions.loadBusinessInbox(); closePosShellDrawer(drawerScope, drawerState) }
    // Opening reports also loads the summary for the report selection already in state, so the
    // dialog starts with data.
    val openReports = { showReports.value = true; actions.loadSalesSummary(state.reportSelection); closePosShellDrawer(drawerScope, drawerState) }
    // The model's messages (already merchant-safe) are shown once each as they arrive.
    LaunchedEffect(state.message) { if (state.message.isNotBlank()) snackbar.showSnackbar(state.message) }
    // Each PosShell helper returns a function that is called in place with (), and the holders it
    // receives let it change the shell's flags.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            PosShellDrawer(state, home, destination, drawerScope, drawerState, openActionCentre, openReports, actions, uriHandler, snackbar, showShift, showStaff, showSecurity)()
        },
    ) {
        // Home and Sell draw their own header, so the shared top bar is left out there.
        val slateShell = !showStaff.value && destination.value in setOf(PrimaryDestination.HOME, PrimaryDestination.SELL)
        Scaffold(
            topBar = { PosShellTopBar(slateShell, state, drawerScope, drawerState, showShopPicker, syncState, actions)() },
            snackbarHost = { PosShellSnackbarHost(snackbar)() },
            floatingActionButton = { PosShellFabContent(openActionCentre, state, showStaff, destination, showProductEditor, editingCustomer, showCustomerEditor)() },
        ) { padding ->
            PosShellScaffoldContent(
                state, actions, home, drawerScope, drawerState, destination, showStaff, showShopPicker, showProductEditor, selectedException,
                editingCustomer, showCustomerEditor, snackbar, showShift, syncState, detailProduct, showReceipt, showSecurity, showLicensing,
            )(padding)
        }
    }
    // Each dialog's dismiss lambda clears only its own flag, so more than one dialog can show if
    // several flags are set.
    if (showShopPicker.value) ShopPickerDialog(state, actions) { showShopPicker.value = false }
    if (showProductEditor.value) ProductEditorDialog(actions) { showProductEditor.value = false }
    detailProduct.value?.let { ProductDetailDialog(state, actions, it) { detailProduct.value = null } }
    if (showCustomerEditor.value) CustomerEditorDialog(state, actions, editingCustomer.value) { showCustomerEditor.value = false }
    selectedException.value?.let { StockExceptionDialog(state, actions, it) { selectedException.value = null } }
    if (showShift.value) ShiftDialog(state, actions) { showShift.value = false }
    if (showReceipt.value) ReceiptDialog(state, actions) { showReceipt.value = false }
    if (showSecurity.value) SecurityDialog(actions) { showSecurity.value = false }
    if (showLicensing.value) LicensingDialog(state, actions) { showLicensing.value = false }
    if (showActionCentre.value) ActionCentreDialog(state, actions) { showActionCentre.value = false }
    if (showReports.value) ReportsDialog(state, actions) { showReports.value = false }
}

/**
 * Opening and closing suspend while the drawer animates, so these launch on the given scope and
 * return straight away.
 */
internal fun openPosShellDrawer(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.open() }
}

/**
 * Used by openActionCentre and openReports after they set their flag and load their data.
 */
internal fun closePosShellDrawer(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}

/** Shows a one-line message in the shell's snackbar; launched, so callers need not suspend. */
internal fun notifyPosShell(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    scope.launch { snackbar.showSnackbar(message) }
}

/**
 * Same behaviour as notifyPosShell, under a second name.
 */
internal fun showPosMessage(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) = notifyPosShell(scope, snackbar, message)
