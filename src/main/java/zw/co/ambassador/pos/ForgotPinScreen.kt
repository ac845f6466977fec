/*
 * Shows a fixed explanation of a forgotten PIN, using string resources, inside the stage layout
 * that also receives state.message. A button returns through actions.leaveForgotPin, and nothing
 * on this screen reads or changes a PIN.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** What to do about a forgotten PIN: it can't be shown or reset here, only by the owner. */
@Composable
fun ForgotPinScreen(state: PosUiState, actions: PosActions) {
    StageColumn(state.message) {
        Column(Modifier.testTagged(TestTags.FORGOT_PIN_SCREEN), verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md)) {
            StageTitle(stringResource(R.string.forgot_pin_title))
            Text(stringResource(R.string.forgot_pin_body), style = MaterialTheme.typography.bodyLarge)
            // This extra notice appears only when no sign-in mobile is known, and a value of only
            // spaces counts as unknown.
            if (state.signInMobile.isBlank()) Text(stringResource(R.string.forgot_pin_unknown_mobile))
            Text(stringResource(R.string.forgot_pin_support))
            // The button is the only way out that this screen offers.
            AmbassadorAccentButton(stringResource(R.string.forgot_pin_back), actions.leaveForgotPin, Modifier.fillMaxWidth().testTagged(TestTags.FORGOT_PIN_BACK))
        }
    }
}
