/*
 * Drives the screens before the till through MainActivity with the Compose test rule. Tests move
 * by test tags and visible text and wait on the view model's state between steps. signIn types the
 * mobile, continues, and enters the PIN through the on-screen digit pad. One test follows a
 * newcomer through business creation to the licence refusal. The other counts wrong PINs up to the
 * lock-out and goes through forgot-PIN and back.
 */
package zw.co.ambassador.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stage screens before the till, driven through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StageScreensTest : ModelJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits on the model's state, then lets Compose go idle, so the screen reflects the state that
     * was returned.
     */
    private fun await(until: (PosUiState) -> Boolean) = rule.activity.vm.await(until).also { rule.waitForIdle() }

    private fun signIn(mobile: String, pin: String) {
        // Replacement clears any mobile already in the field before typing the new one.
        rule.onNodeWithTag(TestTags.SIGN_IN_MOBILE).performTextReplacement(mobile)
        rule.onNodeWithTag(TestTags.SIGN_IN_CONTINUE).performScrollTo().performClick()
        typePin(pin)
    }

    private fun typePin(pin: String) {
        // Each digit has its own tag on the PIN pad; a character with no matching key fails to
        // find a node.
        pin.forEach { rule.onNodeWithTag(TestTags.pinDigit(it)).performScrollTo().performClick() }
        rule.onNodeWithTag(TestTags.PIN_SUBMIT).performScrollTo().performClick()
    }

    @Test
    fun signInRoutesANewcomerToCreateABusinessWhoseOwnerMeetsTheLicenceRefusal() {
        val mobile = newMobile()
        standIn.setPin(mobile, PIN)
        await { it.stage == "LOGIN" }
        signIn(mobile, PIN)
        // A mobile with no business yet goes on to the business form, its number carried over.
        assertEquals(mobile, await { it.stage == "ONBOARDING" && !it.busy }.onboardingMobile)
        rule.onNodeWithText("Business name").performTextInput("Tendai Traders")
        rule.onNodeWithText("First shop's name").performTextInput("Main Street")
        rule.onNodeWithText("Create business").performScrollTo().performClick()
        // The business is created, then the licence check refuses it, and the result is shown as a
        // message.
        await { !it.busy && it.message.isNotEmpty() }
        rule.onNodeWithText(LICENCE).assertExists()
        // Its owner signing in again ends in the same refusal.
        rule.onNodeWithText("Back").performScrollTo().performClick()
        await { it.stage == "LOGIN" }
        signIn(mobile, PIN)
        await { !it.busy && it.message.isNotEmpty() }
        rule.onNodeWithText(LICENCE).assertExists()
    }

    @Test
    fun wrongPinsShowTheErrorThenTheLockOutAndForgotPinLeadsBack() {
        val mobile = newMobile()
        standIn.setPin(mobile, PIN)
        await { it.stage == "LOGIN" }
        signIn(mobile, "111111")
        await { !it.busy && it.signIn.failures == 1 }
        rule.onNodeWithTag(TestTags.PIN_MESSAGE).assertExists()
        rule.onNodeWithText("That PIN isn't right. 4 attempts left before this number is locked.").assertExists()
        // Four more wrong PINs follow the first; each wait also accepts lockedUntil, because the
        // fifth failure locks the number instead of only counting.
        repeat(4) { n ->
            typePin("111111")
            await { !it.busy && (it.signIn.failures == n + 2 || it.signIn.lockedUntil != null) }
        }
        rule.onNodeWithTag(TestTags.PIN_COUNTDOWN).assertExists()
        rule.onNodeWithTag(TestTags.PIN_FORGOT).performScrollTo().performClick()
        rule.onNodeWithTag(TestTags.FORGOT_PIN_SCREEN).assertExists()
        rule.onNodeWithTag(TestTags.FORGOT_PIN_BACK).performScrollTo().performClick()
        // await { true } returns the current state after idling, without waiting for any change.
        assertEquals("LOGIN_PIN", await { true }.stage)
        rule.onNodeWithTag(TestTags.SIGN_IN_PIN).assertExists()
    }
}
