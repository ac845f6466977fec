/*
 * Checks the Checkout rules directly, without a model. It covers which blocker a sale meets first,
 * the quick cash amounts, how line and order discounts are clamped and rounded, and who may void a
 * line. Each call takes a Cart or CheckoutState and returns a new value, so the tests build carts
 * step by step and compare results.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.VoidVerification

class CheckoutRulesTest {
    private val now = Instant.parse("2026-03-01T10:00:00Z")
    private val bread = LocalProduct("p1", "s1", "Bread", BigDecimal("1.50"), BigDecimal.ONE, null, null, "ACTIVE", 1, ownerId = "o1")
    private fun d(text: String) = BigDecimal(text)

    @Test
    fun theFirstBlockerFoundIsTheOneShown() {
        val empty = Cart()
        assertEquals("Add something to the cart first.", Checkout.blocker(empty, PaymentMethod.CASH, "", false))
        // Adding a zero amount returns the cart unchanged.
        assertEquals(empty, Checkout.add(empty, bread, BigDecimal.ZERO))
        val cart = Checkout.add(empty, bread, BigDecimal(3))
        assertEquals("Start your shift before making a sale.", Checkout.blocker(cart, PaymentMethod.CREDIT, "", false))
        assertEquals("Choose a customer for a credit sale.", Checkout.blocker(cart, PaymentMethod.CREDIT, "", true))
        assertNull(Checkout.blocker(Checkout.setCustomer(cart, "c1"), PaymentMethod.CREDIT, "", true))
        // Tender that does not parse, like "ten", counts as too little. An empty tender passes,
        // and a card sale ignores tender altogether.
        assertEquals("Cash tendered is less than the total.", Checkout.blocker(cart, PaymentMethod.CASH, "1.00", true))
        assertEquals("Cash tendered is less than the total.", Checkout.blocker(cart, PaymentMethod.CASH, "ten", true))
        assertNull(Checkout.blocker(cart, PaymentMethod.CASH, "", true))
        assertNull(Checkout.blocker(cart, PaymentMethod.CARD, "1.00", true))
    }

    @Test
    fun quickAmountsOfferTheTotalThenTheNextThreeNotes() {
        // Amounts run from the total up through the next notes. 7.35 gives 10, 20 and 50. 10 is
        // itself a note, so 20, 50 and 100 follow. 600 offers only itself, and zero offers
        // nothing.
        assertEquals(listOf(d("7.35"), d("10.00"), d("20.00"), d("50.00")), Checkout.quickAmounts(d("7.35")))
        assertEquals(listOf(d("10.00"), d("20.00"), d("50.00"), d("100.00")), Checkout.quickAmounts(d("10")))
        assertEquals(listOf(d("600.00")), Checkout.quickAmounts(d("600")))
        assertEquals(emptyList<BigDecimal>(), Checkout.quickAmounts(BigDecimal.ZERO))
    }

    @Test
    fun discountsAreClampedToTheLineAndTheSubtotal() {
        // The asserts show both adds land on line l1, worth 3.00. A 12.345 discount is clamped to
        // 3.00, and 0.50 off leaves a 2.50 subtotal.
        val cart = Checkout.add(Checkout.add(Cart(), bread, BigDecimal(9)) { "l1" }, bread, BigDecimal(9))
        assertEquals(d("3.00"), Checkout.setLineDiscount(cart, "l1", "12.345").lines[0].discount)
        assertEquals(0, Checkout.setLineDiscount(cart, "l1", "-3").lines[0].discount.signum())
        val lineOff = Checkout.setLineDiscount(cart, "l1", "0.50")
        // Unparseable input returns the very same cart object, which assertSame checks.
        assertSame(lineOff, Checkout.setLineDiscount(lineOff, "l1", "abc"))
        assertEquals(d("2.50"), lineOff.subtotal)
        assertEquals(d("2.50"), Checkout.setDiscount(lineOff, DiscountKind.FIXED, "50").orderDiscount)
        // A fixed 50 is cut to the 2.50 subtotal, and 150 percent brings the total down to 0.00.
        assertEquals(d("0.00"), Checkout.setDiscount(lineOff, DiscountKind.PERCENT, "150").total)
        // 12.5% of 2.50 is 0.3125, which rounds to 0.31.
        assertEquals(d("2.19"), Checkout.setDiscount(lineOff, DiscountKind.PERCENT, "12.5").total)
        // A zero fixed discount leaves no order discount at all (null) rather than a stored zero.
        assertNull(Checkout.setDiscount(lineOff, DiscountKind.FIXED, "0").discount)
    }

    @Test
    fun onlyAnOwnersVerifiedPinVoidsTheLine() {
        val cart = Checkout.add(Cart(), bread, BigDecimal(3))
        val prompt = Checkout.beginVoid(CheckoutState(cart), cart.lines.single().id)
        // A verified shop keeper leaves the prompt open with a message, and nothing is voided.
        val keeper = Checkout.resolveVoid(prompt, VoidVerification.Verified("u2", "SHOP_KEEPER"), now)
        assertNull(keeper.voided)
        assertEquals(1, keeper.checkout.cart.lines.size)
        assertEquals("Your PIN doesn't allow voids. Only the business owner can void a line.", keeper.checkout.voiding?.entry?.message)
        // Locked records lockedUntil on the prompt, while RecoveryRequired closes the prompt.
        val locked = Checkout.resolveVoid(prompt, VoidVerification.Locked(now.plusSeconds(30)), now)
        assertEquals(now.plusSeconds(30), locked.checkout.voiding?.entry?.lockedUntil)
        assertNull(Checkout.resolveVoid(prompt, VoidVerification.RecoveryRequired, now).checkout.voiding)
        // A line that left the cart meanwhile closes the prompt and voids nothing.
        val gone = Checkout.resolveVoid(prompt.copy(cart = Cart()), VoidVerification.Verified("u1", "OWNER"), now)
        assertNull(gone.checkout.voiding ?: gone.voided)
        val owner = Checkout.resolveVoid(prompt, VoidVerification.Verified("u1", "OWNER"), now)
        assertEquals(true, owner.checkout.cart.isEmpty)
        assertEquals("u1", owner.voided?.authorisedByUserId)
        assertEquals(BigDecimal("1.50"), owner.voided?.lineTotal)
    }
}
