/*
 * Shows either the business-creation form or the sign-in form, chosen by a saveable flag so the
 * choice survives recreation. The sign-in form keeps the typed mobile and optional PIN in local
 * state, and they reach the model only through the one accent button. An empty PIN goes to
 * continueWithMobile, while a typed PIN goes to signIn together with the mobile.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * The welcome: sign in with a mobile number (the PIN follows on its own keypad, or is typed here
 * with the number), or start a new business.
 */
@Composable
fun SignInScreen(state: PosUiState, actions: PosActions) {
    var creating by rememberSaveable { mutableStateOf(false) }
    if (creating) {
        BusinessForm(state, actions, onBack = { creating = false })
        return
    }
    // The field is seeded from state.signInMobile only on first composition, because
    // rememberSaveable keeps its first value. A later change to that state field does not
    // overwrite what the user has typed.
    var mobile by rememberSaveable { mutableStateOf(state.signInMobile) }
    var pin by rememberSaveable { mutableStateOf("") }
    StageColumn(state.message, state.busy) {
        StageTitle("Sign in")
        AmbassadorTextField(mobile, { mobile = it }, "Mobile number", Modifier.fillMaxWidth().testTagged(TestTags.SIGN_IN_MOBILE), placeholder = "0771234567", keyboardType = KeyboardType.Phone)
        // Input keeps only digits and is cut to PinEntryMachine.LENGTH characters. For example,
        // "12a34" becomes "1234", and extra digits past the limit are dropped.
        AmbassadorTextField(
            pin, { pin = it.filter(Char::isDigit).take(PinEntryMachine.LENGTH) }, "PIN (optional)", Modifier.fillMaxWidth().testTagged(TestTags.SIGN_IN_PIN),
            keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done, support = "Or enter it on the next screen",
            visualTransformation = PasswordVisualTransformation(),
        )
        // With the PIN typed here, the one button signs in; without it, the keypad comes next.
        AmbassadorAccentButton(
            if (pin.isEmpty()) "Continue" else "Sign in",
            { if (pin.isEmpty()) actions.continueWithMobile(mobile) else actions.signIn(mobile, pin) },
            Modifier.fillMaxWidth().testTagged(TestTags.SIGN_IN_CONTINUE), enabled = !state.busy,
        )
        AmbassadorAccentOutlinedButton("Create a business", { creating = true }, Modifier.fillMaxWidth(), icon = R.drawable.ic_ambassador_storefront)
    }
}
