/*
 * Chooses the onboarding view from the model's stage string. It shows the collision notice when
 * the mobile already has a business, the device-setup prompt, or by default the business form.
 * Every button only invokes an action from the bundle. The form keeps its three fields locally
 * until Create business passes them to the model as typed.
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

/** Creating a business: the form, the mobile that already has one, and setting up this device. */
@Composable
fun OnboardingScreen(state: PosUiState, actions: PosActions) {
    // Any stage other than the two named ones falls through to the form, so an unrecognised stage
    // string still shows the form.
    when (state.stage) {
        "ONBOARDING_COLLISION" -> StageColumn(state.message, state.busy) {
            StageTitle("This mobile already has a business")
            // A blank collision shop name reads as "a shop", e.g. an empty name gives "already
            // runs a shop."
            Text("${state.onboardingMobile} already runs ${state.collisionShopName.ifBlank { "a shop" }}. Sign in to it, or go on and create ${state.onboardingBusinessName} as a separate business.")
            AmbassadorAccentButton("Create a different business", actions.differentBusiness, Modifier.fillMaxWidth(), enabled = !state.busy)
            AmbassadorSecondaryButton("I can't sign in to it", actions.businessRecoveryGuidance, Modifier.fillMaxWidth())
            AmbassadorSecondaryButton("Back to welcome", actions.backToWelcome, Modifier.fillMaxWidth())
        }
        "DEVICE_SETUP" -> StageColumn(state.message, state.busy) {
            StageTitle("Set up this device")
            Text("Choose a 6-digit PIN to open the till on this device.")
            // The same claim label as the verification screen, so the owner sees whether the
            // mobile is verified before choosing to set up or verify.
            Text(OnboardingRepository.claimLabel(state.claimStatus))
            AmbassadorAccentButton("Set up this device", actions.setUpDevice, Modifier.fillMaxWidth(), enabled = !state.busy)
            AmbassadorSecondaryButton("Verify my mobile", actions.continueWithMobileVerification, Modifier.fillMaxWidth())
        }
        else -> BusinessForm(state, actions, onBack = actions.backToWelcome)
    }
}

/** The new business: the owner's mobile, the business's name and its first shop's name. */
@Composable
internal fun BusinessForm(state: PosUiState, actions: PosActions, onBack: () -> Unit) {
    // Fields start from the model's last onboarding values and survive recreation through
    // rememberSaveable, but the initial value is read only on first composition, so later model
    // changes to those values don't refill the fields.
    var mobile by rememberSaveable { mutableStateOf(state.onboardingMobile) }
    var business by rememberSaveable { mutableStateOf(state.onboardingBusinessName) }
    var shop by rememberSaveable { mutableStateOf(state.onboardingShopName) }
    StageColumn(state.message, state.busy) {
        StageTitle("Create your business")
        AmbassadorTextField(mobile, { mobile = it }, "Your mobile number", Modifier.fillMaxWidth(), placeholder = "0771234567", keyboardType = KeyboardType.Phone)
        AmbassadorTextField(business, { business = it }, "Business name", Modifier.fillMaxWidth())
        AmbassadorTextField(shop, { shop = it }, "First shop's name", Modifier.fillMaxWidth())
        // Disabled while busy, so a second tap can't start another create before the first
        // finishes.
        AmbassadorAccentButton("Create business", { actions.createBusiness(mobile, business, shop) }, Modifier.fillMaxWidth(), enabled = !state.busy)
        AmbassadorSecondaryButton("Back", onBack, Modifier.fillMaxWidth())
    }
}
