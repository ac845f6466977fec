package zw.co.ambassador.pos

import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.VoidAuthority
import zw.co.ambassador.pos.domain.VoidVerification

/** The selling rules CheckoutScreen rests on. */
class CheckoutRulesTest {
    private val bread = LocalProduct("p1", "s1", "Bread", BigDecimal("5.00"), BigDecimal("3.00"), null, null, "ACTIVE", 1, ownerId = "o1")
    private val twoBread = Checkout.add(Checkout.add(Cart(draftId = "d1"), bread, BigDecimal(9)) { "l1" }, bread, BigDecimal(9))
    private fun d(text: String) = BigDecimal(text)

    @Test
    fun blockersComeInOrderAndOnlyAShortOrGarbledTenderBlocksCash() {
        assertEquals("Add something to the cart first.", Checkout.blocker(Cart(), PaymentMethod.CASH, "", false))
        assertEquals("Start your shift before making a sale.", Checkout.blocker(twoBread, PaymentMethod.CREDIT, "", false))
        assertEquals("Choose a customer for a credit sale.", Checkout.blocker(twoBread, PaymentMethod.CREDIT, "", true))
        assertNull(Checkout.blocker(Checkout.setCustomer(twoBread, "c1"), PaymentMethod.CREDIT, "1", true))
        assertEquals("Cash tendered is less than the total.", Checkout.blocker(twoBread, PaymentMethod.CASH, "9.99", true))
        assertEquals("Cash tendered is less than the total.", Checkout.blocker(twoBread, PaymentMethod.CASH, "ten", true))
        listOf("", "10", "20").forEach { assertNull(it, Checkout.blocker(twoBread, PaymentMethod.CASH, it, true)) }
        assertEquals(d("7.60"), Checkout.change(d("12.40"), "20"))
    }

    @Test
    fun quickAmountsOfferTheTotalThenTheNextThreeNotes() {
        assertEquals(listOf(d("7.35"), d("10.00"), d("20.00"), d("50.00")), Checkout.quickAmounts(d("7.35")))
        assertEquals(listOf(d("10.00"), d("20.00"), d("50.00"), d("100.00")), Checkout.quickAmounts(d("10")))
        assertEquals(listOf(d("600.00")), Checkout.quickAmounts(d("600")))
        assertEquals(emptyList<BigDecimal>(), Checkout.quickAmounts(BigDecimal.ZERO))
    }

    @Test
    fun discountsAreClampedToTheLineAndTheSubtotal() {
        assertEquals(d("10.00"), Checkout.setLineDiscount(twoBread, "l1", "12.345").lines[0].discount)
        assertEquals(0, Checkout.setLineDiscount(twoBread, "l1", "-3").lines[0].discount.signum())
        val lineOff = Checkout.setLineDiscount(twoBread, "l1", "2.50")
        assertSame(lineOff, Checkout.setLineDiscount(lineOff, "l1", "abc"))
        assertEquals(d("7.50"), lineOff.subtotal)
        assertEquals(d("7.50"), Checkout.setDiscount(lineOff, DiscountKind.FIXED, "50").orderDiscount)
        assertEquals(d("0.00"), Checkout.setDiscount(lineOff, DiscountKind.PERCENT, "150").total)
        // 12.5% of 7.50 is 0.9375, which rounds to 0.94.
        assertEquals(d("6.56"), Checkout.setDiscount(lineOff, DiscountKind.PERCENT, "12.5").total)
        assertNull(Checkout.setDiscount(lineOff, DiscountKind.FIXED, "0").discount)
    }

    @Test
    fun voidResolutionRemovesTheLineOnlyForTheOwner() {
        val now = Instant.parse("2026-01-01T10:00:00Z")
        val prompt = Checkout.beginVoid(CheckoutState(twoBread), "l1")
        val typed = "123456".fold(prompt) { s, c -> Checkout.voidDigit(s, c, now) }
        assertEquals(true, Checkout.canConfirmVoid(typed, now))

        val owner = Checkout.resolveVoid(typed, VoidVerification.Verified("u1", "OWNER"), now) { "v1" }
        assertEquals(emptyList<CartLine>(), owner.checkout.cart.lines)
        assertNull(owner.checkout.voiding)
        assertEquals(listOf("d1", "u1", d("10.00")), owner.voided!!.let { listOf(it.draftId, it.authorisedByUserId, it.lineTotal) })

        val keeper = Checkout.resolveVoid(typed, VoidVerification.Verified("u2", "SHOP_KEEPER"), now)
        assertEquals(twoBread, keeper.checkout.cart)
        assertEquals(PinEntry(message = VoidAuthority.REFUSAL), keeper.checkout.voiding!!.entry)
        assertNull(keeper.voided)

        val wrong = Checkout.resolveVoid(typed, VoidVerification.Incorrect, now).checkout.voiding!!.entry
        assertEquals("", wrong.digits)
        val locked = Checkout.resolveVoid(typed, VoidVerification.Locked(now.plusSeconds(30)), now).checkout
        assertEquals(false, Checkout.canConfirmVoid(Checkout.voidDigit(locked, '1', now), now))
        assertNull(Checkout.resolveVoid(typed, VoidVerification.RecoveryRequired, now).checkout.voiding)
        // A line that left the cart meanwhile closes the prompt and voids nothing.
        val gone = Checkout.resolveVoid(typed.copy(cart = Checkout.remove(twoBread, "l1")), VoidVerification.Verified("u1", "OWNER"), now)
        assertNull(gone.checkout.voiding)
        assertNull(gone.voided)
    }
}
