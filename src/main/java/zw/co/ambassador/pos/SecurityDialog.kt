/*
 * Offers three security actions in a dialog. Each button calls onDismiss first and then its
 * action, so the dialog is already dismissed when the action runs.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The till's security: change the PIN, lock now, or log out of this device. */
@Composable
fun SecurityDialog(actions: PosActions, onDismiss: () -> Unit) {
    ShellDialog("Security", onDismiss) {
        // The test tags let UI tests find each button.
        AmbassadorSecondaryButton("Change PIN", { onDismiss(); actions.startManualPinChange() }, Modifier.fillMaxWidth().testTagged(TestTags.SECURITY_CHANGE_PIN))
        AmbassadorSecondaryButton("Lock now", { onDismiss(); actions.lockNow() }, Modifier.fillMaxWidth().testTagged(TestTags.SECURITY_LOCK))
        AmbassadorSecondaryButton("Log out", { onDismiss(); actions.logout() }, Modifier.fillMaxWidth().testTagged(TestTags.SECURITY_LOGOUT))
    }
}
