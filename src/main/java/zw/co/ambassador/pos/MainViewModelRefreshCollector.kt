/*
 * Turns each combined emission into a new UI state for the model. The refresh data passed to the
 * constructor is fixed for the collector's life, so only the values read from the emitted array
 * change between emissions. Each emission goes through an update on the model's mutable state,
 * merging these values into a copy of the current state. The stage is not set directly; the
 * current stage and a stage computed from the access flags are handed to AuthStages, which picks
 * one.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LicenseEntitlement
import zw.co.ambassador.pos.data.LicensePayment
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.ProductStock
import zw.co.ambassador.pos.data.Receipt
import zw.co.ambassador.pos.data.Sale
import zw.co.ambassador.pos.data.StockException
import zw.co.ambassador.pos.domain.CashSummary
import zw.co.ambassador.pos.security.AuthStages

// Merges each combined emission, together with the captured refresh data, into the UI state.
internal class MainViewModelRefreshCollector(
    private val model: MainViewModel,
    private val allowed: Boolean,
    private val shops: List<LocalShop>,
    private val deniedStage: String,
    private val owner: LocalOwner?,
    private val reconciled: OperatingContext?,
    private val shop: LocalShop?,
    private val products: List<LocalProduct>,
    private val product: LocalProduct?,
    private val entitlement: LicenseEntitlement?,
    private val payment: LicensePayment?,
    private val currentShift: CashSummary?,
    private val shiftHistory: List<CashSummary>,
    private val commerceAllowed: Boolean,
) : FlowCollector<Array<Any?>> {
    /**
     * The positions in latest follow the order of the combined flows: 0 activity (the selected
     * product's stock), 1 last receipt, 2 sequence probe (outbox events waiting to sync), 3
     * customers, 4 stock exceptions, 5 stock, 6 movements, 7 sales. Reordering those flows breaks
     * these casts.
     */
    override suspend fun emit(latest: Array<Any?>) {
        // MutableStateFlow.update retries its lambda until its compare-and-set succeeds, so the
        // copy is always built from the state current at that moment. The candidate stage is
        // worked out in order: "POS" if allowed, otherwise "SHOP_SELECT" if any shop exists,
        // otherwise deniedStage. For example, allowed false with two shops gives "SHOP_SELECT".
        model.mutable.update {
                    // AuthStages decides between the current stage and the one computed here.
                    val stage = AuthStages.observerEmission(
                        it.stage,
                        if (allowed) "POS" else (if (shops.isNotEmpty()) "SHOP_SELECT" else deniedStage),
                    )
                    // Generic element types are erased at runtime, so the list casts check only
                    // that a value is a List. A wrong element type surfaces later, where the list
                    // is used. In stockLevels, associate keeps the last quantity for a repeated
                    // productId, so stocks (A, 2) then (A, 5) give A to 5.
                    @Suppress("UNCHECKED_CAST")
                    it.copy(
                        stage,
                        false,
                        owner = owner,
                        context = reconciled,
                        shops = shops,
                        shop = shop,
                        products = products,
                        product = product,
                        customers = latest[3] as List<LocalCustomer>,
                        exceptions = latest[4] as List<StockException>,
                        movements = latest[6] as List<InventoryMovement>,
                        entitlement = entitlement,
                        stock = latest[0] as BigDecimal,
                        stockLevels = (latest[5] as List<ProductStock>).associate { stock -> stock.productId to stock.quantity },
                        receipt = latest[1] as Receipt?,
                        pending = latest[2] as Int,
                        licensePayment = payment,
                        currentShift = currentShift,
                        shiftHistory = shiftHistory,
                        commerceAllowed = commerceAllowed,
                        claimStatus = model.app.session.mobileClaimStatus,
                        mobileChallenge = model.app.onboarding.mobileChallenge(),
                        todaySales = latest[7] as List<Sale>,
                    )
                }
    }
}
