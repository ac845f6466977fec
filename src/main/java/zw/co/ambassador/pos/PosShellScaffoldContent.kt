@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zw.co.ambassador.pos

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import kotlinx.coroutines.CoroutineScope
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.StockException

// Scaffold body of the POS shell: shows the staff screen or the current primary destination.
internal class PosShellScaffoldContent(private val state: PosUiState, private val actions: PosActions, private val home: HomeSnapshot, private val drawerScope: CoroutineScope, private val drawerState: DrawerState, private val destination: MutableState<PrimaryDestination>, private val showStaff: MutableState<Boolean>, private val showShopPicker: MutableState<Boolean>, private val showProductEditor: MutableState<Boolean>, private val selectedException: MutableState<StockException?>, private val editingCustomer: MutableState<LocalCustomer?>, private val showCustomerEditor: MutableState<Boolean>, private val snackbar: SnackbarHostState, private val showShift: MutableState<Boolean>, private val syncState: SyncState, private val detailProduct: MutableState<LocalProduct?>, private val showReceipt: MutableState<Boolean>, private val showSecurity: MutableState<Boolean>, private val showLicensing: MutableState<Boolean>) : Function3<PaddingValues, Composer, Int, Unit> {
  /**
   * Renders the padded shell Box. The staff screen takes precedence over every primary
   * destination.
   */
  override fun invoke(padding: PaddingValues, composer: Composer, changed: Int) {
    var dirty = changed
    // Bits 6 carry what the caller already knows about padding. If they are zero, the composer is
    // asked and dirty gets 4 when padding changed or 2 when it did not.
    if ((changed and 6) == 0) {
      dirty = dirty or if (composer.changed(padding)) 4 else 2
    }
    // The body is skipped only when dirty marks padding as unchanged with no other flagged bit and
    // the composer allows skipping. Otherwise everything below is emitted again.
    if ((dirty and 19) == 18 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-438027044, dirty, -1, "zw.co.ambassador.pos.PosShell.<anonymous>.<anonymous> (PosScreens.kt:438)")
      }
      // Padding comes from the scaffold, so content does not sit under its bars. fillMaxSize lets
      // each destination use the rest of the space.
      val shellModifier: Modifier = Modifier.padding(padding).fillMaxSize()
      sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
      val measurePolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
      sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
      val compositeKeyHash = composer.compoundKeyHash
      val localMap = composer.currentCompositionLocalMap
      val materialized = composer.materializeModifier(shellModifier)
      sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
      // A UI node can only be emitted into an applier. invalidApplier() stops composition here
      // instead of building a broken tree.
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // A new node is created only on first insertion. On later passes the existing node is reused
      // and only its properties are updated.
      if (composer.inserting) {
        composer.createNode(ComposeUiNode.Constructor)
      } else {
        composer.useNode()
      }
      val updater = Updater<ComposeUiNode>(composer)
      updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
      // The key hash is written only on insertion or when it differs from the remembered one. This
      // avoids pushing the same value to the node on every recomposition.
      if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
        composer.updateRememberedValue(compositeKeyHash)
        composer.apply(compositeKeyHash, setCompositeKeyHash)
      }
      updater.set(materialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
      val boxScope: BoxScope = BoxScopeInstance
      // While showStaff is true, destination is ignored, and closing the staff screen only clears
      // this flag.
      if (showStaff.value) {
        composer.startReplaceGroup(1117200496)
        composer.startReplaceGroup(1117201364)
        // This lambda reads and writes state objects fixed at construction, so it is built once
        // and reused from the slot.
        var onCloseStaff: Any? = composer.rememberedValue()
        if (onCloseStaff === Composer.Empty) {
          onCloseStaff = { showStaff.value = false };
          composer.updateRememberedValue(onCloseStaff)
        }
        composer.endReplaceGroup()
        StaffScreen(state, actions, onCloseStaff as Function0<Unit>, composer, 384)
        composer.endReplaceGroup()
      } else {
        composer.startReplaceGroup(273606032)
        // Each branch opens its own group under a distinct key. Same-named callbacks in HOME, SELL
        // and MORE, such as onPickShop, therefore keep separate remembered slots.
        val currentDestination = destination.value
        when (currentDestination) {
          PrimaryDestination.HOME -> {
            composer.startReplaceGroup(1117205556)
            composer.startReplaceGroup(1117206347)
            // The drawer opener captures both drawerScope and drawerState. It is rebuilt when
            // either of them changes, so it never opens a stale drawer.
            val drawerChanged: Boolean = composer.changedInstance(drawerScope) or composer.changed(drawerState)
            var onOpenDrawer: Any? = composer.rememberedValue()
            if (drawerChanged || onOpenDrawer === Composer.Empty) {
              onOpenDrawer = PosShellHomeDrawerRef(drawerScope, drawerState);
              composer.updateRememberedValue(onOpenDrawer)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117207736)
            var onPickShop: Any? = composer.rememberedValue()
            if (onPickShop === Composer.Empty) {
              onPickShop = { showShopPicker.value = true };
              composer.updateRememberedValue(onPickShop)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117209640)
            // Navigation lambdas are rebuilt when the destination state object changes, so they
            // always write to the current one.
            val sellChanged: Boolean = composer.changed(destination)
            var onSell: Any? = composer.rememberedValue()
            if (sellChanged || onSell === Composer.Empty) {
              onSell = { destination.value = PrimaryDestination.SELL };
              composer.updateRememberedValue(onSell)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117212123)
            var onAddProduct: Any? = composer.rememberedValue()
            if (onAddProduct === Composer.Empty) {
              onAddProduct = { showProductEditor.value = true };
              composer.updateRememberedValue(onAddProduct)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117214252)
            val productsChanged: Boolean = composer.changed(destination)
            var onProducts: Any? = composer.rememberedValue()
            if (productsChanged || onProducts === Composer.Empty) {
              onProducts = { destination.value = PrimaryDestination.PRODUCTS };
              composer.updateRememberedValue(onProducts)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117216825)
            var onSelectException: Any? = composer.rememberedValue()
            if (onSelectException === Composer.Empty) {
              onSelectException = { it: StockException -> selectedException.value = it };
              composer.updateRememberedValue(onSelectException)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117218900)
            var onAddCustomer: Any? = composer.rememberedValue()
            if (onAddCustomer === Composer.Empty) {
              // editingCustomer is cleared before the editor is shown, so the editor opens for a
              // new customer instead of the last one edited.
              onAddCustomer = { editingCustomer.value = null
                showCustomerEditor.value = true };
              composer.updateRememberedValue(onAddCustomer)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117224760)
            // The snackbar message is launched in drawerScope, so this callback is rebuilt when
            // that scope instance changes.
            val scopeChanged: Boolean = composer.changedInstance(drawerScope)
            var onExpenses: Any? = composer.rememberedValue()
            if (scopeChanged || onExpenses === Composer.Empty) {
              onExpenses = { showPosMessage(drawerScope, snackbar, "Expenses are coming soon to Northwind Register.") };
              composer.updateRememberedValue(onExpenses)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117227592)
            val moreChanged: Boolean = composer.changed(destination)
            var onMore: Any? = composer.rememberedValue()
            if (moreChanged || onMore === Composer.Empty) {
              onMore = { destination.value = PrimaryDestination.MORE };
              composer.updateRememberedValue(onMore)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117229907)
            var onShift: Any? = composer.rememberedValue()
            if (onShift === Composer.Empty) {
              onShift = { showShift.value = true };
              composer.updateRememberedValue(onShift)
            }
            composer.endReplaceGroup()
            // The HOME body lambda is wrapped with a fixed key. Its captured syncState, state and
            // actions are tracked across recompositions rather than each time creating a fresh
            // lambda.
            HomeScreen(state, home, onOpenDrawer as Function0<Unit>, onPickShop as Function0<Unit>, onSell as Function0<Unit>, onAddProduct as Function0<Unit>, onProducts as Function0<Unit>, onSelectException as Function1<StockException, Unit>, onAddCustomer as Function0<Unit>, onExpenses as Function0<Unit>, onMore as Function0<Unit>, onShift as Function0<Unit>, rememberComposableLambda(2126818703, true, PosShellHomeBody(syncState, state, actions), composer, 54), composer, 113445888, 432)
            composer.endReplaceGroup()
          }
          PrimaryDestination.SELL -> {
            composer.startReplaceGroup(1117235821)
            composer.startReplaceGroup(1117237323)
            val drawerChanged: Boolean = composer.changedInstance(drawerScope) or composer.changed(drawerState)
            var onOpenDrawer: Any? = composer.rememberedValue()
            if (drawerChanged || onOpenDrawer === Composer.Empty) {
              onOpenDrawer = PosShellSellDrawerRef(drawerScope, drawerState);
              composer.updateRememberedValue(onOpenDrawer)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117238712)
            var onPickShop: Any? = composer.rememberedValue()
            if (onPickShop === Composer.Empty) {
              onPickShop = { showShopPicker.value = true };
              composer.updateRememberedValue(onPickShop)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117240691)
            var onShift: Any? = composer.rememberedValue()
            if (onShift === Composer.Empty) {
              onShift = { showShift.value = true };
              composer.updateRememberedValue(onShift)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117242523)
            var onAddProduct: Any? = composer.rememberedValue()
            if (onAddProduct === Composer.Empty) {
              onAddProduct = { showProductEditor.value = true };
              composer.updateRememberedValue(onAddProduct)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117244424)
            val homeChanged: Boolean = composer.changed(destination)
            var onHome: Any? = composer.rememberedValue()
            if (homeChanged || onHome === Composer.Empty) {
              onHome = { destination.value = PrimaryDestination.HOME };
              composer.updateRememberedValue(onHome)
            }
            composer.endReplaceGroup()
            // SELL has its own drawer-opener type and its own body key, separate from HOME, so the
            // two destinations never share a remembered slot.
            CheckoutScreen(state, actions, onOpenDrawer as Function0<Unit>, onPickShop as Function0<Unit>, onShift as Function0<Unit>, onAddProduct as Function0<Unit>, onHome as Function0<Unit>, rememberComposableLambda(265760653, true, PosShellSellBody(syncState, state, actions), composer, 54), composer, 12807168)
            composer.endReplaceGroup()
          }
          PrimaryDestination.PRODUCTS -> {
            composer.startReplaceGroup(1117250750)
            composer.startReplaceGroup(1117251989)
            var onProductClick: Any? = composer.rememberedValue()
            if (onProductClick === Composer.Empty) {
              onProductClick = { it: LocalProduct -> detailProduct.value = it };
              composer.updateRememberedValue(onProductClick)
            }
            composer.endReplaceGroup()
            ProductsScreen(state, actions, onProductClick as Function1<LocalProduct, Unit>, composer, 384)
            composer.endReplaceGroup()
          }
          PrimaryDestination.CUSTOMERS -> {
            composer.startReplaceGroup(1117254384)
            composer.startReplaceGroup(1117256274)
            var onCustomerClick: Any? = composer.rememberedValue()
            if (onCustomerClick === Composer.Empty) {
              // Clicking a customer loads it into editingCustomer before opening the editor. A
              // non-null value means edit, while null from onAddCustomer means create.
              onCustomerClick = { it: LocalCustomer ->
                editingCustomer.value = it
                showCustomerEditor.value = true
              };
              composer.updateRememberedValue(onCustomerClick)
            }
            composer.endReplaceGroup()
            CustomersScreen(state, actions, onCustomerClick as Function1<LocalCustomer, Unit>, composer, 384)
            composer.endReplaceGroup()
          }
          PrimaryDestination.MORE -> {
            composer.startReplaceGroup(1117259576)
            composer.startReplaceGroup(1117261112)
            var onPickShop: Any? = composer.rememberedValue()
            if (onPickShop === Composer.Empty) {
              onPickShop = { showShopPicker.value = true };
              composer.updateRememberedValue(onPickShop)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117262997)
            var onReceipt: Any? = composer.rememberedValue()
            if (onReceipt === Composer.Empty) {
              onReceipt = { showReceipt.value = true };
              composer.updateRememberedValue(onReceipt)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117264822)
            var onSecurity: Any? = composer.rememberedValue()
            if (onSecurity === Composer.Empty) {
              onSecurity = { showSecurity.value = true };
              composer.updateRememberedValue(onSecurity)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117265839)
            var onShift: Any? = composer.rememberedValue()
            if (onShift === Composer.Empty) {
              onShift = { showShift.value = true };
              composer.updateRememberedValue(onShift)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1117267511)
            var onLicensing: Any? = composer.rememberedValue()
            if (onLicensing === Composer.Empty) {
              onLicensing = { showLicensing.value = true };
              composer.updateRememberedValue(onLicensing)
            }
            composer.endReplaceGroup()
            MoreScreen(state, actions, onPickShop as Function0<Unit>, onReceipt as Function0<Unit>, onSecurity as Function0<Unit>, onShift as Function0<Unit>, onLicensing as Function0<Unit>, composer, 1797504)
            composer.endReplaceGroup()
          }
          else -> {
            // This group is opened and closed before throwing so that group nesting stays balanced
            // if an unknown destination reaches here.
            composer.startReplaceGroup(1117204658)
            composer.endReplaceGroup()
            throw NoWhenBranchMatchedException()
          }
        }
        composer.endReplaceGroup()
      }
      // These markers close the Box, Layout and node sections opened above, innermost first.
      // endNode must sit between the content marker and the Layout markers to match
      // startReusableNode.
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      // The trace end is guarded by the same check as traceEventStart, so start and end stay
      // paired.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
