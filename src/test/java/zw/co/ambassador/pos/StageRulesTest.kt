/*
 * Unit-tests the pure stage rules without Robolectric. StartupAuthority.evaluate turns five checks
 * into a start stage, and the first failing check decides it. AuthStages and AuthRecoveryState
 * decide which stage an observed or locking emission leaves, and whose mobile is kept for unlock.
 */
package zw.co.ambassador.pos

import org.junit.Assert.assertEquals
import org.junit.Test
import zw.co.ambassador.pos.security.AuthRecoveryState
import zw.co.ambassador.pos.security.AuthStages
import zw.co.ambassador.pos.security.StartupAuthority

class StageRulesTest {
    /**
     * Every check passes by default with role OWNER, which gives POS; each case flips only what it
     * tests.
     */
    private fun stage(pin: Boolean = true, device: Boolean = true, licence: Boolean = true, role: String = "OWNER", shop: Boolean = true) =
        StartupAuthority.evaluate(pin, device, licence, role, shop).stage

    @Test
    fun theFirstFailingCheckDecidesTheStartStage() {
        assertEquals("PIN", stage(pin = false, device = false, licence = false))
        assertEquals("RECOVERY_REQUIRED", stage(device = false, licence = false))
        // A failed licence outranks a shop keeper without a shop, so LOCKED wins over DENIED.
        assertEquals("LOCKED", stage(licence = false, role = "SHOP_KEEPER", shop = false))
        assertEquals("DENIED", stage(role = "SHOP_KEEPER", shop = false))
        assertEquals("LOCKED", stage(shop = false))
        assertEquals("POS", stage())
    }

    @Test
    fun observedDataNeverTakesOverAuthenticationAndLockingKeepsRecovery() {
        // An observed POS does not replace an authentication stage such as LOGIN_PIN.
        assertEquals("LOGIN_PIN", AuthStages.observerEmission("LOGIN_PIN", "POS"))
        assertEquals("PIN", AuthStages.observerEmission("PIN", "LOCKED"))
        assertEquals("LOCKED", AuthStages.observerEmission("LOADING", "LOCKED"))
        assertEquals("SHOP_SELECT", AuthStages.observerEmission("POS", "SHOP_SELECT"))
        assertEquals("RECOVERY_OTP", AuthRecoveryState.lockEmission("RECOVERY_OTP"))
        assertEquals("PIN", AuthRecoveryState.lockEmission("POS"))
        // A blank first value with role OWNER falls back to the third; a SHOP_KEEPER gets null.
        assertEquals("0771234567", AuthStages.unlockMobile(" ", "OWNER", "0771234567"))
        assertEquals(null, AuthStages.unlockMobile(null, "SHOP_KEEPER", "0771234567"))
    }
}
