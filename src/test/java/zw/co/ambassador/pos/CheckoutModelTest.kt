/*
 * Runs checkout through a signed-in owner's view model. Voiding a line needs the owner's PIN, and
 * a sale is refused with the first blocker until a shift is open. Opening the shift then fails on
 * the untrusted licence.
 */
package zw.co.ambassador.pos

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.ambassador.pos.domain.PaymentMethod

@RunWith(RobolectricTestRunner::class)
class CheckoutModelTest : ModelJobTest() {
    @Test
    fun theOwnersPinVoidsALineAndTheVoidIsRecorded() {
        val model = signedInOwner().inShop()
        model.addCustomItem("Carrier bag", "0.50")
        model.addCustomItem("Delivery", "2.00")
        val cart = model.state.value.checkout.cart
        model.beginVoid(cart.lines.first().id)
        "000000".forEach(model::voidDigit)
        model.confirmVoid()
        val wrong = model.await { it.checkout.voiding?.entry?.message != null }.checkout
        assertEquals("That PIN isn't right. Check it and try again.", wrong.voiding!!.entry.message)
        assertEquals(2, wrong.cart.lines.size)
        PIN.forEach(model::voidDigit)
        model.confirmVoid()
        // The prompt closes once the right PIN is accepted. The void is then read back from the
        // database by draft id, with the line's name snapshot.
        val voided = model.await { it.checkout.voiding == null }.checkout.cart
        assertEquals(listOf("Delivery"), voided.lines.map { it.name })
        val recorded = runBlocking { dao.lineVoids(cart.draftId) }
        assertEquals(listOf("Carrier bag"), recorded.map { it.productNameSnapshot })
    }

    @Test
    fun aSaleWaitsForItsShiftAndTheShiftForATrustedLicence() {
        val model = signedInOwner().inShop()
        model.completeCheckout(PaymentMethod.CASH, "")
        assertEquals("Add something to the cart first.", model.state.value.message)
        model.addCustomItem("Delivery", "2.00")
        model.completeCheckout(PaymentMethod.CASH, "5")
        assertEquals("Start your shift before making a sale.", model.state.value.message)
        model.openShift("20")
        // Opening the shift reaches the licence check, which fails because the app does not trust
        // the test's licence.
        assertEquals("A valid signed license is required", model.await { it.message.isNotEmpty() }.message)
    }
}
