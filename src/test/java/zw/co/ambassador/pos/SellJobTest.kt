package zw.co.ambassador.pos

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.ambassador.pos.ModelHost.await
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.domain.BackendLicenseVerifier
import zw.co.ambassador.pos.domain.CashierRepository
import zw.co.ambassador.pos.domain.EntitlementVerifier
import zw.co.ambassador.pos.domain.LicensingRepository
import zw.co.ambassador.pos.domain.SaleRepository
import zw.co.ambassador.pos.network.NetworkModule

@RunWith(RobolectricTestRunner::class)
class SellJobTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = ModelHost.start()
        @AfterClass @JvmStatic fun stop() = ModelHost.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // AppDatabase keeps one instance for the whole run, so this test starts and leaves it empty.
    @Before @After
    fun emptyDatabase() = thread { ModelHost.app().database.clearAllTables() }.join()

    private fun tag(tag: String) = rule.onNodeWithTag(tag)

    @Test
    fun sellThroughTheCheckoutScreen() {
        val app = ModelHost.app()
        val dao = app.database.dao()
        ModelHost.signedInOwner()
        // Behind the licence check: the stand-in signs with the test's own key, and the shift and
        // sale repositories the model uses are the project's own, built over a verifier of that key.
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        ModelHost.backend.signEntitlementsWith("sell-test", keys.private)
        val verifier = EntitlementVerifier { id -> keys.public.takeIf { id == "sell-test" } }
        val authority = BackendLicenseVerifier(verifier)
        val bread = runBlocking {
            val shop = dao.shop()!!
            val owner = dao.owner()!!
            val context = dao.context(owner.userId)!!.copy(activeShopId = shop.id).also { dao.putContext(it) }
            LicensingRepository(app.database, NetworkModule.api(app.session), verifier, app.trustedTime).refreshEntitlement(owner.id, shop.id)
            mapOf("cashier" to CashierRepository(app.database, authority, null, app.trustedTime), "sales" to SaleRepository(app.database, authority, app.trustedTime))
                .forEach { (field, repository) -> AmbassadorApp::class.java.getDeclaredField(field).apply { isAccessible = true }.set(app, repository) }
            val products = listOf("Bread" to "5.00", "Milk" to "1.20").map { (name, price) ->
                LocalProduct(name.lowercase(), shop.id, name, BigDecimal(price), BigDecimal.ONE, null, null, "ACTIVE", 1, ownerId = owner.id).also {
                    dao.putProduct(it)
                    dao.putMovement(InventoryMovement("in-${it.id}", shop.id, it.id, "RECEIPT", BigDecimal(9), "RECEIPT", "in", Instant.now(), owner.userId, null))
                }
            }
            val vm = rule.activity.vm
            vm.mutable.value = PosUiState(stage = "POS", owner = owner, context = context, shops = listOf(shop), shop = shop, products = products, stockLevels = products.associate { it.id to BigDecimal(9) })
            products[0]
        }
        val vm = rule.activity.vm
        val cart = { vm.state.value.checkout.cart }
        tag(TestTags.HOME_LOG_SALE).performClick()

        // No shift yet: the prompt opens the shift dialog, where the shift is started.
        tag(TestTags.CHECKOUT_START_SHIFT).performClick()
        rule.onNodeWithText("Opening float").performTextInput("20")
        rule.onNodeWithText("Open shift").performClick()
        vm.await { it.currentShift != null }
        rule.onNodeWithText("Close").performClick()

        tag(TestTags.CHECKOUT_SEARCH).performTextInput("bre")
        tag(TestTags.checkoutProduct("milk")).assertDoesNotExist()
        rule.onNodeWithText(StockBand.OUT.label).performClick()
        tag(TestTags.checkoutProduct("bread")).assertDoesNotExist()
        rule.onNodeWithText("All").performClick()
        repeat(2) { tag(TestTags.checkoutProduct("bread")).performClick() }
        tag(TestTags.CHECKOUT_CUSTOM_ITEM).performClick()
        tag(TestTags.CHECKOUT_CUSTOM_NAME).performTextInput("Bag")
        tag(TestTags.CHECKOUT_CUSTOM_PRICE).performTextInput("0.50")
        rule.onNodeWithText("Add to cart").performClick()
        val (breadLine, bag) = cart().lines.map { it.id }
        assertEquals(BigDecimal(2), Checkout.quantityOf(cart(), bread.id))

        tag(TestTags.CHECKOUT_CART_BAR).performClick()
        tag(TestTags.cartPlus(bag)).performClick()
        tag(TestTags.cartDiscount(breadLine)).performTextInput("1")
        tag(TestTags.cartVoid(bag)).performClick()
        ModelHost.PIN.forEach { tag(TestTags.pinDigit(it)).performClick() }
        tag(TestTags.CHECKOUT_VOID_CONFIRM).performClick()
        vm.await { it.checkout.voiding == null && !it.busy }
        assertEquals(listOf(BigDecimal(2)), runBlocking { dao.lineVoids(cart().draftId) }.map { it.quantity })
        tag(TestTags.CHECKOUT_CART_LIST).performScrollToNode(hasTestTag(TestTags.CHECKOUT_CONFIRM))
        tag(TestTags.CHECKOUT_DISCOUNT).performTextInput("10")
        tag(TestTags.CHECKOUT_NOTE).performTextInput("Thank you")
        // Bread 2 x 5.00 less 1.00 is 9.00; 10% off the order leaves 8.10.
        tag(TestTags.CHECKOUT_TOTAL).assertTextContains("$8.10")

        tag(TestTags.CHECKOUT_CONFIRM).performClick()
        tag(TestTags.CHECKOUT_TENDERED).performTextInput("10")
        tag(TestTags.CHECKOUT_CHANGE).assertTextContains("$1.90")
        tag(TestTags.CHECKOUT_CHARGE).performScrollTo().performClick()
        vm.await { it.checkout.completed != null }
        rule.onNodeWithText("Bread", substring = true).assertIsDisplayed()
        val sale = runBlocking { dao.sales(bread.shopId) }.single()
        assertEquals(listOf("8.10", "Thank you", "7"), listOf(sale.total.toPlainString(), sale.note, runBlocking { dao.stockNow(bread.shopId, bread.id) }.toPlainString()))

        tag(TestTags.CHECKOUT_SHARE).performScrollTo().performClick()
        vm.await { !it.busy }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        tag(TestTags.CHECKOUT_NEW_SALE).performScrollTo().performClick()
        tag(TestTags.PRODUCT_PICKER).assertIsDisplayed()
    }
}
