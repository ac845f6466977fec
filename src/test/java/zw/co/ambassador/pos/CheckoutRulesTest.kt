package zw.co.ambassador.pos

import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.VoidVerification

class CheckoutRulesTest {
    private val now = Instant.parse("2026-03-01T10:00:00Z")
    private val bread = LocalProduct("p1", "s1", "Bread", BigDecimal("1.50"), BigDecimal.ONE, null, null, "ACTIVE", 1, ownerId = "o1")

    @Test
    fun theFirstBlockerFoundIsTheOneShown() {
        val empty = Cart()
        assertEquals("Add something to the cart first.", Checkout.blocker(empty, PaymentMethod.CASH, "", false))
        assertEquals(empty, Checkout.add(empty, bread, BigDecimal.ZERO))
        val cart = Checkout.add(empty, bread, BigDecimal(3))
        assertEquals("Start your shift before making a sale.", Checkout.blocker(cart, PaymentMethod.CREDIT, "", false))
        assertEquals("Choose a customer for a credit sale.", Checkout.blocker(cart, PaymentMethod.CREDIT, "", true))
        assertNull(Checkout.blocker(Checkout.setCustomer(cart, "c1"), PaymentMethod.CREDIT, "", true))
        assertEquals("Cash tendered is less than the total.", Checkout.blocker(cart, PaymentMethod.CASH, "1.00", true))
        assertNull(Checkout.blocker(cart, PaymentMethod.CASH, "", true))
        assertNull(Checkout.blocker(cart, PaymentMethod.CARD, "1.00", true))
    }

    @Test
    fun onlyAnOwnersVerifiedPinVoidsTheLine() {
        val cart = Checkout.add(Cart(), bread, BigDecimal(3))
        val prompt = Checkout.beginVoid(CheckoutState(cart), cart.lines.single().id)
        val keeper = Checkout.resolveVoid(prompt, VoidVerification.Verified("u2", "SHOP_KEEPER"), now)
        assertNull(keeper.voided)
        assertEquals(1, keeper.checkout.cart.lines.size)
        assertEquals("Your PIN doesn't allow voids. Only the business owner can void a line.", keeper.checkout.voiding?.entry?.message)
        val locked = Checkout.resolveVoid(prompt, VoidVerification.Locked(now.plusSeconds(30)), now)
        assertEquals(now.plusSeconds(30), locked.checkout.voiding?.entry?.lockedUntil)
        assertNull(Checkout.resolveVoid(prompt, VoidVerification.RecoveryRequired, now).checkout.voiding)
        val owner = Checkout.resolveVoid(prompt, VoidVerification.Verified("u1", "OWNER"), now)
        assertEquals(true, owner.checkout.cart.isEmpty)
        assertEquals("u1", owner.voided?.authorisedByUserId)
        assertEquals(BigDecimal("1.50"), owner.voided?.lineTotal)
    }
}
