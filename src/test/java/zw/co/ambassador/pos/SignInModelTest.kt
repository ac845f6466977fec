/*
 * Follows MainViewModel's sign-in flow against standIn. A mobile with a PIN but no business is
 * routed to ONBOARDING after the right PIN, and a wrong PIN counts one failure. An owner's sign-in
 * ends locked, and logout returns every later model to LOGIN.
 */
package zw.co.ambassador.pos

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInModelTest : ModelJobTest() {
    @Test
    fun signInRoutesByWhatTheAccountHas() {
        val model = model()
        assertEquals("LOGIN", model.await { it.stage != "LOADING" }.stage)
        // A mobile with a PIN but no business goes on to create one.
        val newcomer = newMobile()
        standIn.setPin(newcomer, PIN)
        model.continueWithMobile(newcomer)
        assertEquals("LOGIN_PIN", model.state.value.stage)
        // A wrong PIN counts 1 failure, and the message shows 4 attempts left, five in all.
        model.typePin("111111")
        model.signInWithPin()
        // settled returns the state once the PIN check has finished, so message and failures can
        // be read.
        val wrong = model.settled()
        assertEquals("That PIN isn't right. 4 attempts left before this number is locked.", wrong.message)
        assertEquals(1, wrong.signIn.failures)
        model.typePin(PIN)
        model.signInWithPin()
        val routed = model.settled()
        assertEquals("ONBOARDING", routed.stage)
        assertEquals(newcomer, routed.onboardingMobile)
    }

    @Test
    fun anOwnersSignInEndsInTheLicenceRefusalAndLogoutForgetsIt() {
        // The helper signs in (licence refusal), restarts into DEVICE_SETUP and sets the device PIN.
        val model = signedInOwner()
        val locked = model.state.value
        assertEquals("OWNER", locked.context?.role)
        assertEquals("Device secured", locked.message)
        model.logout()
        assertEquals("LOGIN", model.state.value.stage)
        // A fresh model() also starts at LOGIN, so logout cleared the stored sign-in as well as
        // this model's state.
        assertEquals("LOGIN", model().await { it.stage != "LOADING" }.stage)
    }
}
