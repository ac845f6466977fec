/*
 * Drives the onboarding model from a fresh model() through business creation, mobile verification
 * and recovery. Each outcome is read from the state the model settles in. Every business here ends
 * in the LICENCE refusal, so that message marks a finished step. The first test chains a collision
 * and the forgot-PIN detour in one run, so each step depends on the stage the one before it left.
 */
package zw.co.ambassador.pos

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingModelTest : ModelJobTest() {
    @Test
    fun creatingABusinessEndsInTheLicenceRefusalAndASecondMeetsTheFirst() {
        val model = model()
        val mobile = newMobile()
        model.startBusiness(mobile, "Tendai Traders", "Main Street")
        // The refusal comes with the stage still at ONBOARDING rather than moving on.
        val refused = model.settled()
        assertEquals("ONBOARDING", refused.stage)
        assertEquals(LICENCE, refused.message)
        // Starting over with the same mobile finds its business; going on anyway creates another.
        model.backToWelcome()
        assertEquals("LOGIN", model.state.value.stage)
        model.startBusiness(mobile, "Tendai Hardware", "Second Street")
        val collision = model.settled()
        assertEquals("ONBOARDING_COLLISION", collision.stage)
        // The collision names the earlier business by the shop from the first startBusiness call
        // and carries a continuation token for going on with a second one.
        assertEquals("Main Street", collision.collisionShopName)
        assertNotNull(collision.collisionContinuationToken)
        model.continueDifferentBusiness()
        assertEquals(LICENCE, model.settled().message)
        model.unverifiedRecoveryGuidance()
        assertEquals("FORGOT_PIN", model.state.value.stage)
        // Recovery guidance carries the mobile typed at the start into the forgot-PIN state.
        assertEquals(mobile, model.state.value.signInMobile)
        // The left attempt is dropped: a business for another mobile starts from what is typed then.
        model.leaveForgotPin()
        val other = newMobile()
        model.startBusiness(other, "Rudo Foods", "Market")
        assertEquals(LICENCE, model.settled().message)
        // Only the new owner's own shop is listed, so nothing typed in the left attempts is
        // attached to it.
        assertEquals(listOf("Market"), runBlocking { dao.shopsNow(checkNotNull(dao.owner()).id) }.map { it.name })
    }

    @Test
    fun theMobileIsVerifiedWithTheCodeSent() {
        val model = model()
        model.startBusiness(newMobile(), "Rudo Foods", "Market")
        model.settled()
        model.openMobileVerification()
        assertEquals("MOBILE_VERIFICATION", model.state.value.stage)
        // Before any code is sent, the claim reads UNVERIFIED.
        assertEquals("UNVERIFIED", model.state.value.claimStatus)
        model.requestMobileVerification()
        assertNotNull(model.settled().mobileChallenge)
        model.completeMobileVerification("12")
        // A two-digit code is refused with the length rule before the code itself is checked.
        assertEquals("Enter the 4 to 8 digit code", model.settled().message)
        // A wrong code is refused with the server's reason, and the code sent still verifies.
        model.completeMobileVerification("0000")
        val wrong = model.settled()
        assertEquals("The server rejected these details (That code isn't right). Check them and try again.", wrong.message)
        assertNotNull(wrong.mobileChallenge)
        // The right code is read back from standIn instead of being typed by hand.
        model.completeMobileVerification(checkNotNull(standIn.lastVerificationCode()))
        val verified = model.settled()
        assertEquals("VERIFIED", verified.claimStatus)
        assertEquals("Mobile verified", verified.message)
        // Re-reading the claim keeps it VERIFIED.
        model.refreshClaim()
        assertEquals("VERIFIED", model.settled().claimStatus)
    }
}
