/*
 * Drives one whole sale through the MainActivity checkout screens under Robolectric, then checks
 * what was stored through dao. The view model's mutable state is seeded directly with a POS stage,
 * the owner, the shop and two products. After that, every step goes through test tags or visible
 * text. The steps run in a fixed order: start a shift, then search and filter, build the cart,
 * void a line, apply discounts, take payment, share the receipt and start a new sale. vm.await
 * follows each asynchronous step, so the assertions read settled state.
 */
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SellJobTest : ModelJobTest() {
    /**
     * Launches MainActivity for each test; rule.activity.vm is the model whose state the test
     * seeds and waits on.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * onNodeWithTag expects exactly one matching node, so a tag shown twice fails the interaction.
     */
    private fun tag(tag: String) = rule.onNodeWithTag(tag)

    @Test
    fun sellThroughTheCheckoutScreen() {
        val mobile = newMobile()
        signedInOwner(mobile)
        // Behind the licence check: the repositories and licence authorities the model uses are the
        // project's own, over the test's key, which also signs the stand-in's licence.
        val licensed = Licensed()
        // runBlocking is needed because the dao and licensing calls suspend; the block's product
        // list is split into bread and milk.
        val (bread, milk) = runBlocking {
            val owner = dao.owner()!!
            val shop = dao.shop()!!
            // The cached context is given the shop as its active shop and saved back, so the
            // seeded state below carries an activeShopId.
            val context = dao.context(owner.userId)!!.copy(activeShopId = shop.id).also { dao.putContext(it) }
            // The entitlement is refreshed with the Licensed repository before replaceInApp swaps
            // those repositories into the app.
            licensed.licensing.refreshEntitlement(owner.id, shop.id)
            licensed.replaceInApp()
            val b = Business(mobile, owner, shop, context)
            // Both products start with 9 in stock: bread at 5.00 and milk at 1.20.
            val products = listOf(product(b, "Bread", "5.00", opening = 9), product(b, "Milk", "1.20", opening = 9))
            // Writing mutable directly skips sign-in; stockLevels is read from dao so the screen
            // starts from 9 of each.
            rule.activity.vm.mutable.value = PosUiState(
                stage = "POS", owner = owner, context = context, shops = listOf(shop), shop = shop, products = products,
                stockLevels = products.associate { it.id to dao.stockNow(shop.id, it.id) },
            )
            products
        }
        val vm = rule.activity.vm
        // A lambda rather than a value, because each call must read the cart as it stands after
        // the preceding clicks.
        val cart = { vm.state.value.checkout.cart }
        tag(TestTags.HOME_LOG_SALE).performClick()

        // No shift yet: the prompt opens the shift dialog, where the shift is started.
        tag(TestTags.CHECKOUT_START_SHIFT).performClick()
        rule.onNodeWithText("Opening float").performTextInput("20")
        rule.onNodeWithText("Open shift").performClick()
        vm.await { it.currentShift != null }
        rule.onNodeWithText("Close").performClick()

        // The search text "bre" matches only bread, so milk's tile is gone.
        tag(TestTags.CHECKOUT_SEARCH).performTextInput("bre")
        tag(TestTags.checkoutProduct(milk.id)).assertDoesNotExist()
        // Bread has 9 in stock, so the out-of-stock band hides it; "All" brings it back.
        rule.onNodeWithText(StockBand.OUT.label).performClick()
        tag(TestTags.checkoutProduct(bread.id)).assertDoesNotExist()
        rule.onNodeWithText("All").performClick()
        // Two taps on the same product raise one line to quantity 2 rather than adding a second
        // line.
        repeat(2) { tag(TestTags.checkoutProduct(bread.id)).performClick() }
        tag(TestTags.CHECKOUT_CUSTOM_ITEM).performClick()
        tag(TestTags.CHECKOUT_CUSTOM_NAME).performTextInput("Bag")
        tag(TestTags.CHECKOUT_CUSTOM_PRICE).performTextInput("0.50")
        rule.onNodeWithText("Add to cart").performClick()
        // The first two line ids are taken in the order the lines were added: bread first, then
        // the custom bag.
        val (breadLine, bag) = cart().lines.map { it.id }
        assertEquals(BigDecimal(2), Checkout.quantityOf(cart(), bread.id))

        tag(TestTags.CHECKOUT_CART_BAR).performClick()
        // The plus raises the bag to quantity 2, which is why the void recorded below has quantity
        // 2.
        tag(TestTags.cartPlus(bag)).performClick()
        tag(TestTags.cartDiscount(breadLine)).performTextInput("1")
        tag(TestTags.cartVoid(bag)).performClick()
        // Voiding asks for the PIN, digit by digit, before the confirm button takes effect.
        PIN.forEach { tag(TestTags.pinDigit(it)).performClick() }
        tag(TestTags.CHECKOUT_VOID_CONFIRM).performClick()
        vm.await { it.checkout.voiding == null && !it.busy }
        // The void is stored against the cart's draftId with the whole bag quantity of 2, leaving
        // bread as the only line.
        assertEquals(listOf(BigDecimal(2)), runBlocking { dao.lineVoids(cart().draftId) }.map { it.quantity })
        // Scrolls the cart list until the confirm button is composed, so the order discount and
        // note fields above it can be reached.
        tag(TestTags.CHECKOUT_CART_LIST).performScrollToNode(hasTestTag(TestTags.CHECKOUT_CONFIRM))
        tag(TestTags.CHECKOUT_DISCOUNT).performTextInput("10")
        tag(TestTags.CHECKOUT_NOTE).performTextInput("Thank you")
        // Bread 2 x 5.00 less 1.00 is 9.00; 10% off the order leaves 8.10.
        tag(TestTags.CHECKOUT_TOTAL).assertTextContains("$8.10")

        tag(TestTags.CHECKOUT_CONFIRM).performClick()
        tag(TestTags.CHECKOUT_TENDERED).performTextInput("10")
        // Tendering 10 against the 8.10 total leaves 1.90 in change.
        tag(TestTags.CHECKOUT_CHANGE).assertTextContains("$1.90")
        tag(TestTags.CHECKOUT_CHARGE).performScrollTo().performClick()
        vm.await { it.checkout.completed != null }
        rule.onNodeWithText("Bread", substring = true).assertIsDisplayed()
        val sale = runBlocking { dao.sales(bread.shopId) }.single()
        // The stored sale keeps the 8.10 total and the note, and bread stock falls from 9 to 7.
        assertEquals(listOf("8.10", "Thank you", "7"), listOf(sale.total.toPlainString(), sale.note, runBlocking { dao.stockNow(bread.shopId, bread.id) }.toPlainString()))

        tag(TestTags.CHECKOUT_SHARE).performScrollTo().performClick()
        vm.await { !it.busy }
        // The share action starts a chooser intent, which Robolectric records as the next started
        // activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        tag(TestTags.CHECKOUT_NEW_SALE).performScrollTo().performClick()
        tag(TestTags.PRODUCT_PICKER).assertIsDisplayed()
    }
}
