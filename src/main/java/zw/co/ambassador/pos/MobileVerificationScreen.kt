/*
 * Renders the mobile-verification stage with the claim status, then either a button that requests
 * a code or, once the model holds a challenge, a code field with a verify button. The typed code
 * lives only in this composable's saveable state. It reaches the model when Verify is pressed.
 * Sending a new code, rechecking the claim and leaving all go through the shared actions bundle.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import zw.co.ambassador.pos.domain.OnboardingRepository

/** Proving the owner's mobile with a texted code, so it can be used to recover the account. */
@Composable
fun MobileVerificationScreen(state: PosUiState, actions: PosActions) {
    var code by rememberSaveable { mutableStateOf("") }
    StageColumn(state.message, state.busy) {
        StageTitle("Verify your mobile")
        Text(OnboardingRepository.claimLabel(state.claimStatus))
        val challenge = state.mobileChallenge
        // The challenge's presence decides the branch, so a sent code switches the view on the
        // next state update.
        if (challenge == null) {
            AmbassadorAccentButton("Send me a code", actions.sendMobileVerification, Modifier.fillMaxWidth(), enabled = !state.busy)
        } else {
            Text("Enter the code from the message marked ${challenge.correlationReference}.")
            // Non-digits are dropped and input stops at 8, so pasting "12-34 5678 9" leaves
            // "12345678".
            AmbassadorTextField(code, { code = it.filter(Char::isDigit).take(8) }, "Code", Modifier.fillMaxWidth(), keyboardType = KeyboardType.NumberPassword, support = "4 to 8 digits")
            // Enabled from 4 digits; with the field capped at 8, that matches the stated 4-to-8
            // range.
            AmbassadorAccentButton("Verify", { actions.completeMobileVerification(code) }, Modifier.fillMaxWidth(), enabled = code.length >= 4 && !state.busy)
            AmbassadorSecondaryButton("Send a new code", actions.sendMobileVerification, Modifier.fillMaxWidth())
        }
        AmbassadorSecondaryButton("Check again", actions.refreshClaim, Modifier.fillMaxWidth())
        AmbassadorSecondaryButton("Done", actions.backToAccount, Modifier.fillMaxWidth())
    }
}
