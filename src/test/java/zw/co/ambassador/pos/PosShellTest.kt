/*
 * Drives MainActivity's Compose screens in Robolectric and checks the nodes shown along with the
 * model state and database rows behind them. openTill signs an owner in, adds a second shop and
 * forces the model to the POS stage. till then waits for the model to go idle and pins the state
 * back to POS in the first shop, because refreshes move the model away. Helpers find nodes by
 * text, tag or content description and open drawer destinations. Tests that need licensed commerce
 * call behindTheLicence before acting.
 */
package zw.co.ambassador.pos

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.ambassador.pos.data.LocalShop

/**
 * The till's jobs through their screens, beginning behind the licence check: an owner the stand-in
 * knows, signed in, and MainActivity's own model put at POS in the business's shop, with a second
 * shop to switch and copy to. The real PosActions drive the model against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PosShellTest : ModelJobTest() {
    /**
     * The rule launches MainActivity for each test. vm is read through a getter, so it always
     * gives the current activity's model.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    /**
     * main is this owner's only stored shop. market exists only in memory: it is built from the id
     * standIn.addShop returns and reaches the screen through the shops list that till sets.
     */
    private lateinit var main: LocalShop
    private lateinit var market: LocalShop

    /**
     * With [enrolled], the device PIN is set and the model observes the shop, so each refresh it
     * makes ends at the licence lock (LOCKED) and [till] brings the till back; without it, the
     * refreshes leave the screen as it is, as the product detail needs.
     */
    private fun openTill(enrolled: Boolean = true) {
        if (enrolled) {
            // The enrolled path signs in with a device PIN, so the model observes the shop.
            signedInOwner()
        } else {
            // Created and signed in, both ending in the licence refusal, without a device PIN.
            val mobile = newMobile()
            model().run {
                startBusiness(mobile, "Tendai Traders", "Main Street")
                // Creation ends in the LICENCE refusal. Waiting for it keeps sign-in from starting
                // while the model is still busy.
                await { !it.busy && it.message == LICENCE }
                // The PIN is set in standIn so the sign-in below can use it.
                standIn.setPin(mobile, PIN)
                continueWithMobile(mobile)
                // Digits are fed one at a time, as the keypad would send them, before submitting.
                PIN.forEach(::pinDigit)
                signInWithPin()
                await { !it.busy && it.message == LICENCE }
            }
        }
        // The database outlives each test's Application, so rows are picked by this owner.
        val signedIn = runBlocking { checkNotNull(dao.context(checkNotNull(vm.app.session.userId))) }
        // single() requires exactly one shop here; the second shop is added only after this read.
        main = runBlocking { dao.shopsNow(signedIn.ownerId).single() }
        market = LocalShop(standIn.addShop(main.ownerId, "Market"), main.ownerId, "Market", "ACTIVE", Instant.now())
        val context = signedIn.copy(activeShopId = main.id).also { runBlocking { dao.putContext(it) } }
        // check stops the test if the stored owner isn't the one signed in, since rows from
        // earlier tests remain.
        val owner = runBlocking { checkNotNull(dao.owner()).also { check(it.id == main.ownerId) } }
        // The state is written on the UI thread, placing the screen at POS without going through
        // the model's own navigation.
        rule.runOnUiThread { vm.mutable.value = PosUiState(stage = "POS", owner = owner, context = context, shop = main) }
        if (enrolled) vm.refresh()
        // When unenrolled, any idle state will do. When enrolled, the refresh must first reach
        // LOCKED.
        till { !enrolled || it.stage == "LOCKED" }
    }

    /** Waits for the model, then puts the till back at POS in the shop that no licence authorises. */
    private fun till(until: (PosUiState) -> Boolean = { true }): PosUiState {
        // Waits up to 30 seconds for an idle model that meets the condition. On timeout, the error
        // names the stage and message it was stuck at.
        runCatching { rule.waitUntil(30_000) { vm.state.value.let { !it.busy && until(it) } } }.onFailure { error("Still waiting at ${vm.state.value.stage}: ${vm.state.value.message}") }
        // Whatever shop a refresh chose, the context is put back on main and stored, so later
        // model calls act in main.
        val context = checkNotNull(vm.state.value.context).copy(activeShopId = main.id)
        runBlocking { dao.putContext(context) }
        // Both shops are listed so that the switch and copy pickers can offer the second one.
        rule.runOnUiThread { vm.mutable.update { it.copy(stage = "POS", context = context, shop = main, shops = listOf(main, market)) } }
        // Waiting for idle lets the screen recompose before the caller looks for nodes.
        rule.waitForIdle()
        return vm.state.value
    }

    /** The project's repositories and licence authorities over this test's own key take the app's place for the jobs behind the licence. */
    private fun behindTheLicence(): Licensed {
        val licensed = Licensed()
        // The entitlement for main is refreshed through the Licensed repositories before they
        // replace the app's.
        runBlocking { licensed.licensing.refreshEntitlement(main.ownerId, main.id) }
        licensed.replaceInApp()
        return licensed
    }

    /**
     * Scrolling brings the node into view first. A failed scroll is ignored, so nodes outside a
     * scroll container can still be clicked.
     */
    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()
    private fun text(text: String) = rule.onNodeWithText(text)
    private fun tag(tag: String) = rule.onNodeWithTag(tag)
    /**
     * Replaces the whole text of the field whose label matches.
     */
    private fun type(label: String, value: String) = text(label).performTextReplacement(value)
    /**
     * Each digit is tapped on its own keypad key, found by its tag.
     */
    private fun typePin(pin: String) = pin.forEach { tag(TestTags.pinDigit(it)).tap() }

    /**
     * Opens the drawer by its Menu button, taps the entry, then an optional item inside that
     * destination.
     */
    private fun goTo(entry: String, then: String? = null) {
        rule.onNodeWithContentDescription("Menu").tap()
        tag(entry).tap()
        then?.let { tag(it).tap() }
    }

    /**
     * Creates a product at 3.50 with a cost of 2.00 and returns it once the model lists it by
     * name. till also puts the screen back at POS.
     */
    private fun onShelf(name: String, opening: String) = vm.run {
        createProduct(name, "3.50", "2.00", opening)
        till { s -> s.products.any { it.name == name } }.products.single { it.name == name }
    }

    @Test
    fun homeFiguresDrawerEntriesFloatingButtonsDestinationsAndShopSwitch() {
        openTill()
        // The product is created through the model, not the editor, and awaited until both the
        // list and the stock levels fill.
        vm.createProduct("Bread", "1.50", "1.00", "3")
        till { s -> s.products.isNotEmpty() && s.stockLevels.isNotEmpty() }
        // Worth is stock times selling price: 3 × $1.50 = $4.50.
        text("1 products · worth $4.50").assertExists()
        text("Available 0 · Running low 1 · Out of stock 0").assertExists()
        // The sales figure is masked until the eye is tapped.
        text("••••••").assertExists()
        tag(TestTags.HOME_HERO_EYE).tap()
        tag(TestTags.HOME_SALES_AMOUNT).assertExists()
        // With no sales made, the revealed amount is $0.00.
        text("$0.00").assertExists()
        goTo(TestTags.NAV_COUPONS)
        text("Coupons are coming soon to Kestrel Till.").assertExists()
        goTo(TestTags.NAV_DRAWER_WEB)
        // The web entry starts an outside view activity with the web address as its data.
        assertEquals(Uri.parse("https://web.kestrel.example"), shadowOf(vm.app).nextStartedActivity.data)
        goTo(TestTags.NAV_PRODUCTS)
        tag(TestTags.PRODUCT_LIST).assertExists()
        tag(TestTags.FAB_ADD_PRODUCT).tap()
        // The floating button opens the product editor. It is closed again so the drawer can be
        // reached.
        text("Save product").assertExists()
        text("Close").tap()
        goTo(TestTags.NAV_CUSTOMERS)
        tag(TestTags.FAB_ADD_CUSTOMER).tap()
        text("Save customer").assertExists()
        text("Close").tap()
        goTo(TestTags.NAV_MORE)
        tag(TestTags.MORE_LIST).assertExists()
        goTo(TestTags.NAV_SELL)
        tag(TestTags.CHECKOUT_HEADER).assertExists()
        goTo(TestTags.NAV_HOME)
        // Log sale on home opens the same checkout that the Sell entry does.
        tag(TestTags.HOME_LOG_SALE).tap()
        tag(TestTags.CHECKOUT_HEADER).assertExists()
        goTo(TestTags.NAV_HOME)
        // The picker hands the switch to the model, which refuses a shop no licence covers.
        tag(TestTags.SHOP_SELECTOR).tap()
        text("Market").tap()
        val refused = till { it.message.isNotEmpty() }
        // The stored context still names main as the active shop.
        assertEquals(main.id, runBlocking { dao.context(refused.context!!.userId) }?.activeShopId)
        // The refusal message is shown on screen, not only held in state.
        text(refused.message).assertExists()
    }

    @Test
    fun aProductCreatedInTheEditorJoinsTheList() {
        openTill()
        goTo(TestTags.NAV_PRODUCTS)
        tag(TestTags.FAB_ADD_PRODUCT).tap()
        type("Name", "Sugar 2kg")
        type("Selling price", "3.50")
        type("Opening stock", "12")
        text("Save product").tap()
        till { s -> s.products.any { it.name == "Sugar 2kg" } && s.stockLevels.isNotEmpty() }
        // till set the stage back to POS, so the products screen is opened again before checking.
        goTo(TestTags.NAV_PRODUCTS)
        text("Sugar 2kg").assertExists()
        text("Stock 12").assertExists()
    }

    @Test
    fun productDetailChangesThePriceRecordsStockCountsAndCopies() {
        // Without enrolment, the model's refreshes leave the detail screen in place.
        openTill(enrolled = false)
        val licensed = behindTheLicence()
        vm.createProduct("Sugar 2kg", "3.50", "2.00", "12")
        // Waits on the database, since the unenrolled model does not observe the shop.
        till { runBlocking { dao.productsNow(main.id) }.isNotEmpty() }
        val sugar = runBlocking { dao.productsNow(main.id).single() }
        val movements = runBlocking { dao.movements(main.id, sugar.id).first() }
        // For the same reason, the list, stock and movements are put into state by hand.
        rule.runOnUiThread { vm.mutable.update { it.copy(products = listOf(sugar), stockLevels = mapOf(sugar.id to BigDecimal(12)), movements = movements) } }
        goTo(TestTags.NAV_PRODUCTS)
        text("Sugar 2kg").tap()
        // Tapping the name selects that product as the detail.
        assertEquals(sugar, till().product)
        text("12 in stock").assertExists()
        text("cloud projection 12").assertExists()
        type("Selling price", "4.25")
        text("Update price").tap()
        till()
        // stripTrailingZeros makes the stored 4.25 compare equal whatever its scale.
        assertEquals(BigDecimal("4.25"), runBlocking { dao.product(main.id, sugar.id) }?.sellingPrice?.stripTrailingZeros())
        type("Counted on the shelf", "10")
        // The adjustment is counted minus expected: 10 − 12 = −2.
        text("Expected 12, counted 10: adjustment -2").assertExists()
        text("Confirm count").tap()
        text(till { it.message.isNotEmpty() }.message).assertExists()
        assertEquals("Count saved. Stock is now 10.", vm.state.value.message)
        // Counts are kept on this device like the damage, so a count right after it is saved, and both sync.
        type("Quantity", "3")
        text("damage").tap()
        text("Record damage").tap()
        // Damage of 3 taken from the count of 10 leaves 7. compareTo ignores scale.
        till { runBlocking { dao.stockNow(main.id, sugar.id) }.compareTo(BigDecimal(7)) == 0 }
        type("Counted on the shelf", "6")
        text("Confirm count").tap()
        // A count of 6 from 7 is accepted straight after the damage.
        assertEquals("Count saved. Stock is now 6.", till { it.message.isNotEmpty() }.message)
        runBlocking { licensed.sync.synchronize() }
        // After sync, standIn holds the counted 6 for the product.
        assertEquals("6", standIn.stockOf(main.id, sugar.id))
        // The second shop is ticked as the copy destination.
        text("Market").tap()
        text("Copy to shops").tap()
        val copy = till { it.copyResult != null }.copyResult!!
        // The copy reaches only that shop, and its status is shown in lower case.
        assertEquals(market.id, copy.destinations.single().destinationShopId)
        text("Copy ${copy.status.lowercase()}").assertExists()
    }

    @Test
    fun customersAreSavedAndCopied() {
        openTill()
        goTo(TestTags.NAV_CUSTOMERS)
        tag(TestTags.FAB_ADD_CUSTOMER).tap()
        type("Name", "Rudo Moyo")
        type("Mobile number", "0772123456")
        text("Save customer").tap()
        // The model must list the customer before the customer screen is opened again.
        till { s -> s.customers.any { it.name == "Rudo Moyo" } }
        goTo(TestTags.NAV_CUSTOMERS)
        text("Rudo Moyo").tap()
        text("Market").tap()
        text("Copy to shops").tap()
        val copy = till { it.copyResult != null }.copyResult!!
        // The customer copy reaches only the second shop.
        assertEquals(market.id, copy.destinations.single().destinationShopId)
        text("Copy ${copy.status.lowercase()}").assertExists()
    }

    @Test
    fun aStockExceptionIsAcknowledgedThenResolved() {
        openTill()
        // Rice starts with 5 on the shelf.
        val rice = onShelf("Rice", "5")
        standIn.raiseStockException(main.id, rice.id)
        // Exceptions are refreshed through the app's inventory repository, and till waits until
        // the model lists them.
        runBlocking { vm.app.inventory.refreshExceptions(main.id) }
        till { it.exceptions.isNotEmpty() }
        tag(TestTags.HOME_STOCK_HELP).assertExists()
        text("Rice: count requested").tap()
        text("Acknowledge").tap()
        till { it.exceptions.single().status == "ACKNOWLEDGED" }
        text("Rice: count requested").tap()
        text("Status: acknowledged").assertExists()
        // Once the exception is acknowledged, its Acknowledge button is disabled.
        text("Acknowledge").assertIsNotEnabled()
        type("What was done", "Counted the shelf again")
        text("Resolve").tap()
        // Resolving with a note moves the exception to RESOLVED, which reopening it shows.
        till { it.exceptions.single().status == "RESOLVED" }
        text("Rice: count requested").tap()
        text("Status: resolved").assertExists()
    }

    @Test
    fun theShiftOpensTakesCashInAndOutAndClosesWithItsVariance() {
        openTill()
        // Opening a shift needs commerce allowed, so the licence is put in place and the model is
        // refreshed until commerceAllowed holds.
        behindTheLicence()
        vm.refresh()
        till { it.commerceAllowed }
        goTo(TestTags.NAV_FINANCE)
        type("Opening float", "20")
        text("Open shift").tap()
        till { it.currentShift != null }
        // A later change of the shop's data keeps the open shift on screen.
        vm.saveCustomer(null, "Rudo Moyo", "0772123456", "", "")
        till { it.customers.isNotEmpty() }
        // Expected cash starts at the float: $20.00.
        text("Expected in the drawer: $20.00").assertExists()
        type("Amount", "5")
        text("additional float").tap()
        type("Note", "From the safe")
        text("Record cash in").tap()
        // Cash in is awaited by a positive payIns total, and cash out below by a positive payOuts
        // total.
        till { it.currentShift!!.payIns.signum() > 0 }
        type("Amount", "2")
        text("Cash out").tap()
        text("petty cash").tap()
        text("Record cash out").tap()
        till { it.currentShift!!.payOuts.signum() > 0 }
        text("In $5.00 · out $2.00").assertExists()
        // Expected cash is float plus in minus out: 20 + 5 − 2 = 23.
        text("Expected in the drawer: $23.00").assertExists()
        type("Counted cash", "22")
        // The difference is counted minus expected: 22 − 23 = −1.
        text("Difference -$1.00").assertExists()
        type("Reason for any difference", "Change given twice")
        text("Close shift").tap()
        till { it.currentShift == null }
        val closed = runBlocking { app.cashier.history(main.id) }.single()
        // The closed shift's variance is −1 by value, whatever its scale.
        assertEquals(0, closed.variance!!.compareTo(BigDecimal(-1)))
        // The note is saved with the cash in it was typed for, and with no later step.
        assertEquals(listOf("From the safe", null), runBlocking { dao.cashMovements(closed.id) }.map { it.note })
        assertEquals(null, closed.varianceNote)
        // With the shift closed, the form to open a new one is back.
        text("Opening float").assertExists()
    }

    @Test
    fun securityChangesThePinLocksAndLogsOut() {
        openTill()
        goTo(TestTags.NAV_MORE, TestTags.NAV_SETTINGS)
        tag(TestTags.SECURITY_CHANGE_PIN).tap()
        typePin(PIN)
        tag(TestTags.PIN_CONFIRM).tap()
        // A plain wait is used because till would set the stage back to POS and hide the new-PIN
        // step.
        rule.waitUntil(30_000) { vm.state.value.stage == "PIN_CHANGE_NEW" }
        typePin("592817")
        tag(TestTags.PIN_CREATE).tap()
        // The change ends at LOCKED, the licence lock, with its message.
        till { it.message == "PIN changed" && it.stage == "LOCKED" }
        goTo(TestTags.NAV_DRAWER_MANAGE, TestTags.SECURITY_LOCK)
        // The state is read directly, since till would return it to POS.
        assertEquals("PIN", vm.state.value.stage)
        typePin("592817")
        tag(TestTags.PIN_SUBMIT).tap()
        // The new PIN unlocks, ending again at the licence lock.
        till { it.stage == "LOCKED" }
        goTo(TestTags.NAV_DRAWER_MANAGE, TestTags.SECURITY_LOGOUT)
        assertEquals("LOGIN", vm.state.value.stage)
        // After logout, the sign-in screen asks for a mobile.
        tag(TestTags.SIGN_IN_MOBILE).assertExists()
    }

    @Test
    fun licensingRefreshesQuotesAndChecksAnEcoCashPayment() {
        openTill()
        goTo(TestTags.NAV_MORE, TestTags.NAV_LICENSING)
        tag(TestTags.LICENSING).assertExists()
        text("Refresh licence").tap()
        // Without a licence, the refresh ends in a message that is shown on screen.
        text(till { it.message.isNotEmpty() }.message).assertExists()
        text("Get a renewal quote").tap()
        val quote = till { it.quote != null }.quote!!
        // The quote line shows its period, currency and total.
        text("Renewal ${quote.periodFrom} to ${quote.periodUntil}: ${quote.currency} ${quote.total}").assertExists()
        text("Pay with EcoCash").tap()
        val payment = till { it.licensePayment != null }.licensePayment!!
        text("Payment pending").assertExists()
        // Once paid, the renewed licence comes signed by the stand-in's key, which the app refuses.
        standIn.markPaymentPaid(payment.id)
        text("Check payment").tap()
        // Checking the paid payment ends in a message shown on screen.
        text(till { it.message.isNotEmpty() }.message).assertExists()
    }

    @Test
    fun theActionCentreOpensStartsAndTurnsToSupport() {
        openTill()
        standIn.raiseStockException(main.id, onShelf("Maize meal", "4").id)
        tag(TestTags.HOME_ASSISTANT_FAB).tap()
        val action = till { it.actionCentre != null }.actionCentre!!.active.single()
        // One active action shows as 1 to do.
        text("1 to do").assertExists()
        text(action.title).tap()
        till { it.selectedAction != null }
        text(action.merchantMessage).assertExists()
        text("Start").tap()
        // Starting sets startedAt on the selected action.
        till { it.selectedAction?.startedAt != null }
        text("I need help").tap()
        till { it.supportConversation != null }
        type("Your message", "How do I count it?")
        text("Send").tap()
        till { s -> s.supportConversation!!.messages.any { it.body == "How do I count it?" } }
        // A sent message is shown with its sender as a prefix.
        text("merchant: How do I count it?").assertExists()
        text("Talk to a person").tap()
        assertEquals("HUMAN", till { it.supportConversation?.mode == "HUMAN" }.supportConversation!!.mode)
        text("Close action").tap()
        till { it.selectedAction == null && it.supportConversation == null }
        // Closing does not resolve the action, so no resolved section appears and the action stays
        // listed.
        text("Recently resolved").assertDoesNotExist()
        text(action.title).assertExists()
    }

    @Test
    fun reportsLoadPagesAndShareAnExportThroughTheFileProvider() {
        openTill()
        goTo(TestTags.NAV_REPORTS)
        val report = till { it.report != null }.report!!
        // The summary line is built from the report: its transaction count, no stock checks and no
        // open shifts.
        text("${report.dashboard.transactionCount} sales · 0 products need a stock check · 0 shifts open").assertExists()
        text("yesterday").tap()
        till { it.reportSelection.range.name == "YESTERDAY" && it.report != null }
        // A further page is asked for with the report's cursor; the last page leaves none.
        rule.runOnUiThread { vm.mutable.update { it.copy(report = it.report!!.copy(salesCursor = "0")) } }
        text("More sales").tap()
        // The page after that cursor returns none, which hides the button.
        till { it.report?.salesCursor == null }
        text("More sales").assertDoesNotExist()
        text("Export sales").tap()
        // till waits for the export to finish before the chooser is read.
        till()
        val chooser = shadowOf(vm.app).nextStartedActivity
        // The chooser wraps the send intent, whose stream is the exported file's content URI.
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("zw.co.ambassador.pos.fileprovider", shared.authority)
    }

    @Test
    fun staffAreGivenAccessAndRevoked() {
        openTill()
        goTo(TestTags.NAV_STAFF)
        till()
        // An owner with no assignments sees the empty message.
        text("No one has been given access yet").assertExists()
        // A mobile the stand-in knows is assigned; an unknown one would only be invited.
        val keeper = newMobile().also { standIn.setPin(it, "246810") }
        type("Mobile number", keeper)
        type("Name", "Farai")
        text("Give access").tap()
        till { it.assignments.isNotEmpty() }
        // The row shows the shop name and the active status.
        text("Main Street · active").assertExists()
        text("Revoke").tap()
        till { it.assignments.single().status != "ACTIVE" }
        // A revoked assignment no longer offers Revoke.
        text("Revoke").assertDoesNotExist()
    }
}
