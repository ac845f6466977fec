/*
 * Chooses which screen fills the POS shell's scaffold body and turns each screen's callbacks into
 * writes on MutableState holders that the constructor receives from its caller. Reading those
 * holders during composition makes Compose recompose this body whenever they change, so navigation
 * is just assigning destination or a show flag. The staff flag is checked first. Otherwise the
 * current destination picks one screen.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.StockException

// Scaffold body of the POS shell: shows the staff screen or the current primary destination.
internal class PosShellScaffoldContent(private val state: PosUiState, private val actions: PosActions, private val home: HomeSnapshot, private val drawerScope: CoroutineScope, private val drawerState: DrawerState, private val destination: MutableState<PrimaryDestination>, private val showStaff: MutableState<Boolean>, private val showShopPicker: MutableState<Boolean>, private val showProductEditor: MutableState<Boolean>, private val selectedException: MutableState<StockException?>, private val editingCustomer: MutableState<LocalCustomer?>, private val showCustomerEditor: MutableState<Boolean>, private val snackbar: SnackbarHostState, private val showShift: MutableState<Boolean>, private val syncState: SyncState, private val detailProduct: MutableState<LocalProduct?>, private val showReceipt: MutableState<Boolean>, private val showSecurity: MutableState<Boolean>, private val showLicensing: MutableState<Boolean>) {
  /**
   * Declared as an invoke operator so an instance can be called like the scaffold's content
   * lambda, receiving the scaffold's inner padding.
   */
  @Composable operator fun invoke(padding: PaddingValues) {
    Box(Modifier.padding(padding).fillMaxSize()) {
      // Staff overrides every destination without changing destination, so dismissing it returns
      // to whichever screen was showing before.
      if (showStaff.value) {
        StaffScreen(state, actions, { showStaff.value = false })
      } else {
        // Each PrimaryDestination value has its own branch, so adding a value means adding a
        // branch here.
        when (destination.value) {
          PrimaryDestination.HOME -> {
            // Keyed on both scope and drawer state, so the opener object survives recompositions
            // and is rebuilt only when either key changes.
            val onOpenDrawer = remember(drawerScope, drawerState) { PosShellHomeOpenDrawer(drawerScope, drawerState) }
            // onAddCustomer clears editingCustomer before raising the editor flag, so the editor
            // opens empty rather than on the last edited customer. statusChip builds a fresh chip
            // object on each call and invokes it at once.
            HomeScreen(
              state, home, onOpenDrawer,
              onPickShop = { showShopPicker.value = true },
              onSell = { destination.value = PrimaryDestination.SELL },
              onAddProduct = { showProductEditor.value = true },
              onProducts = { destination.value = PrimaryDestination.PRODUCTS },
              onSelectException = { selectedException.value = it },
              onAddCustomer = { editingCustomer.value = null; showCustomerEditor.value = true },
              // The snackbar message is launched in drawerScope.
              onExpenses = { showPosMessage(drawerScope, snackbar, "Expenses are coming soon to Northwind Register.") },
              onMore = { destination.value = PrimaryDestination.MORE },
              onShift = { showShift.value = true },
              statusChip = { PosShellHomeStatusChip(syncState, state, actions)() },
            )
          }
          PrimaryDestination.SELL -> {
            // SELL has its own drawer-opener type, separate from HOME.
            val onOpenDrawer = remember(drawerScope, drawerState) { PosShellSellOpenDrawer(drawerScope, drawerState) }
            CheckoutScreen(
              state, actions, onOpenDrawer,
              onPickShop = { showShopPicker.value = true },
              onShift = { showShift.value = true },
              onAddProduct = { showProductEditor.value = true },
              onHome = { destination.value = PrimaryDestination.HOME },
              statusChip = { PosShellSellStatusChip(syncState, state, actions)() },
            )
          }
          // Choosing a product only stores it in detailProduct, and the destination stays
          // PRODUCTS.
          PrimaryDestination.PRODUCTS -> ProductsScreen(state, actions, { detailProduct.value = it })
          // Unlike adding from HOME, this sets the chosen customer before opening the editor, so
          // the editor opens with that customer's data.
          PrimaryDestination.CUSTOMERS -> CustomersScreen(state, actions, { editingCustomer.value = it; showCustomerEditor.value = true })
          // Every MORE callback only raises a show flag, and none of them changes the destination.
          PrimaryDestination.MORE -> MoreScreen(
            state, actions,
            onPickShop = { showShopPicker.value = true },
            onReceipt = { showReceipt.value = true },
            onSecurity = { showSecurity.value = true },
            onShift = { showShift.value = true },
            onLicensing = { showLicensing.value = true },
          )
        }
      }
    }
  }
}
