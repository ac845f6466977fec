/*
 * Works PIN change and lockout through a signed-in owner's model. Each call moves the model to a
 * stage, and await waits for the state its asynchronous work leaves. A successful unlock ends at
 * LOCKED, the licence lock, because the business has no licence.
 */
package zw.co.ambassador.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinModelTest : ModelJobTest() {
    @Test
    fun thePinIsChangedAfterTheCurrentOneAuthorisesIt() {
        val model = signedInOwner()
        model.openPinChange()
        // Opening the change sets PIN_CHANGE at once.
        assertEquals("PIN_CHANGE", model.state.value.stage)
        model.beginPinChange("000000")
        // The current PIN must be right before a new one can be chosen.
        assertEquals("Incorrect PIN", model.await { it.message.isNotEmpty() }.message)
        model.beginPinChange(PIN)
        model.await { it.stage == "PIN_CHANGE_NEW" }
        model.completePinChange("111111")
        // A weak new PIN is refused by the time completePinChange returns, so the message is read
        // without await.
        assertEquals("Choose a PIN that isn't one digit repeated or a simple sequence.", model.state.value.message)
        model.completePinChange("730518")
        assertEquals("PIN changed", model.await { it.stage == "LOCKED" }.message)
        // The new PIN unlocks this device and is the one the server now signs in with.
        model.lock()
        model.unlock(PIN)
        // The PIN that signedInOwner set no longer unlocks.
        assertEquals("That PIN isn't right. Check it and try again.", model.await { it.message.isNotEmpty() }.message)
        model.unlock("730518")
        model.await { it.stage == "LOCKED" }
    }

    @Test
    fun repeatedWrongPinsLockTheDeviceOut() {
        val mobile = newMobile()
        val model = signedInOwner(mobile)
        model.lock()
        repeat(5) {
            model.unlock("000000")
            // Each attempt is awaited, so the five failures are counted one by one.
            model.await { !it.busy }
        }
        val locked = model.state.value
        assertEquals("PIN", locked.stage)
        assertNotNull(locked.lockoutUntil)
        // The lockout message leads into a countdown.
        assertEquals(true, locked.message.startsWith("Too many incorrect PINs. Try again in"))
        // While locked out even the right PIN is refused.
        model.unlock(PIN)
        assertEquals("PIN", model.await { !it.busy }.stage)
        // Forgot PIN knows whose PIN it is: the mobile this device is signed in with.
        model.forgotPin()
        // The forgot-PIN state starts with the signed-in mobile already filled in.
        assertEquals(mobile, model.state.value.signInMobile)
    }
}
