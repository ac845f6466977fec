package zw.co.ambassador.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import zw.co.ambassador.pos.data.LocalCustomer

/** Floating action button for the current shell destination; hidden while the staff screen is open. */
internal class PosShellFabContent(
    private val openActionCentre: () -> Unit,
    private val state: PosUiState,
    private val showStaff: MutableState<Boolean>,
    private val destination: MutableState<PrimaryDestination>,
    private val showProductEditor: MutableState<Boolean>,
    private val editingCustomer: MutableState<LocalCustomer?>,
    private val showCustomerEditor: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets callers render this as a plain call; reading each state's value
     * here makes Compose redraw the button when those values change.
     */
    @Composable
    operator fun invoke() {
        if (!showStaff.value) {
            when (destination.value) {
                // The count passed to the button falls back to zero while no action centre data is
                // loaded.
                PrimaryDestination.HOME -> AmbassadorAssistantFab(openActionCentre, state.actionCentre?.unresolvedCount ?: 0L)
                // The add-product button appears only for roles that canManageCatalogue accepts.
                PrimaryDestination.PRODUCTS -> if (Presentation.canManageCatalogue(state.context?.role)) AmbassadorAddFab("Add product", TestTags.FAB_ADD_PRODUCT) { showProductEditor.value = true }
                // The customer being edited is cleared before the editor opens, so it starts
                // without an earlier selection.
                PrimaryDestination.CUSTOMERS -> AmbassadorAddFab("Add customer", TestTags.FAB_ADD_CUSTOMER) { editingCustomer.value = null; showCustomerEditor.value = true }
                else -> Unit
            }
        }
    }
}
