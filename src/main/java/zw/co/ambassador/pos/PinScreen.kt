/*
 * Draws every PIN prompt from one keypad, choosing the title, submit label, test tag and submit
 * action from the stage string. Keys send only digit and delete actions. The model keeps the typed
 * digits and any lock-out in state.signIn, which this screen reads back to draw dots, messages and
 * a countdown. Unlock and PIN-change submits pass those digits on. Sign-in and PIN creation use
 * actions that take no argument.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Every PIN prompt: signing in, unlocking, creating the device PIN and changing it. The keypad
 * types into the model's PinEntry; only the button differs by stage.
 */
@Composable
fun PinScreen(state: PosUiState, actions: PosActions) {
    // Read at composition and captured by the submit lambdas below, so each submit sends the
    // digits present at the last recomposition.
    val digits = state.signIn.digits
    // StageColumn gets no message here because PinPad shows the entry's message or the model's
    // message itself.
    StageColumn(null, state.busy) {
        when (state.stage) {
            "LOGIN_PIN" -> Column(Modifier.testTagged(TestTags.SIGN_IN_PIN), verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md)) {
                PinPad(state, actions, "Enter your PIN for ${state.signInMobile}", "Sign in", TestTags.PIN_SUBMIT, actions.signInWithPin)
                AmbassadorSecondaryButton("Change number", actions.backToMobile, Modifier.fillMaxWidth().testTagged(TestTags.SIGN_IN_CHANGE_NUMBER))
                ForgotPinLink(actions)
            }
            "PIN" -> {
                PinPad(state, actions, "Enter your PIN to unlock", "Unlock", TestTags.PIN_SUBMIT) { actions.unlockTerminal(digits) }
                // For a session the server no longer accepts: the PIN is checked online.
                AmbassadorSecondaryButton("Unlock online", { actions.reauthenticate(digits) }, Modifier.fillMaxWidth(), enabled = digits.length == PinEntryMachine.LENGTH)
                ForgotPinLink(actions)
                AmbassadorSecondaryButton("Use another account", actions.logout, Modifier.fillMaxWidth())
            }
            "PIN_CHANGE" -> {
                PinPad(state, actions, "Enter your current PIN", "Continue", TestTags.PIN_CONFIRM) { actions.authorisePinChange(digits) }
                // Refreshing goes back to the till.
                AmbassadorSecondaryButton("Cancel", actions.resume, Modifier.fillMaxWidth())
            }
            "PIN_CHANGE_NEW" -> PinPad(state, actions, "Choose your new PIN", "Save PIN", TestTags.PIN_CREATE) { actions.completePinChange(digits) }
            // PIN_CREATE and RECOVERY_PIN_CREATE.
            else -> PinPad(state, actions, "Choose a 6-digit PIN for this device", "Create PIN", TestTags.PIN_CREATE, actions.enrollPin)
        }
    }
}

/**
 * Shared by the sign-in and unlock prompts; the PIN-change and creation prompts don't offer it.
 */
@Composable
private fun ForgotPinLink(actions: PosActions) {
    TextButton(actions.forgotPin, Modifier.testTagged(TestTags.PIN_FORGOT)) { Text("Forgot PIN?") }
}

/** The dots, the message or lock-out countdown, the keypad and the stage's button. */
@Composable
private fun PinPad(state: PosUiState, actions: PosActions, title: String, submit: String, submitTag: String, onSubmit: () -> Unit) {
    val entry = state.signIn
    // The clock is local, so the countdown and the submit check can move each second without any
    // model update.
    var now by remember { mutableStateOf(Instant.now()) }
    // While the prompt is locked out, the countdown ticks each second.
    LaunchedEffect(entry.lockedUntil) {
        now = Instant.now()
        // The loop ends as soon as isLocked turns false at the latest time. A new lockedUntil
        // cancels this effect and starts another, which resets the clock first.
        while (PinEntryMachine.isLocked(entry, now)) { delay(1_000); now = Instant.now() }
    }
    Column(Modifier.testTagged(TestTags.PIN_SCREEN).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Row(Modifier.testTagged(TestTags.PIN_DOTS), horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md)) {
            // One dot per PIN position, filled for each digit typed; e.g. with 4 digits typed,
            // dots 0 to 3 use Brand and the rest Hairline.
            repeat(PinEntryMachine.LENGTH) { i ->
                Box(Modifier.size(14.dp).background(if (i < entry.digits.length) AmbassadorColors.Brand else AmbassadorColors.Hairline, CircleShape))
            }
        }
        (entry.message ?: state.message).takeIf { it.isNotBlank() }?.let { Text(it, Modifier.testTagged(TestTags.PIN_MESSAGE), color = AmbassadorColors.Danger) }
        // Evaluated against the ticking clock, so the label redraws each second while locked.
        PinEntryMachine.countdownLabel(entry, now)?.let { Text(it, Modifier.testTagged(TestTags.PIN_COUNTDOWN)) }
        // In the last row '<' becomes backspace. Every other character is a digit key whose Char
        // goes straight to enterPinDigit.
        for (row in listOf("123", "456", "789", "<0")) {
            Row(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
                for (key in row) {
                    if (key == '<') {
                        TextButton(actions.deletePin, Modifier.size(72.dp).testTagged(TestTags.PIN_BACKSPACE)) { Text("⌫", style = MaterialTheme.typography.headlineSmall) }
                    } else {
                        TextButton({ actions.enterPinDigit(key) }, Modifier.size(72.dp).testTagged(TestTags.pinDigit(key))) { Text("$key", style = MaterialTheme.typography.headlineSmall) }
                    }
                }
                // Keeps 0 under 8, with the backspace to its left.
                if (row == "<0") Box(Modifier.size(72.dp))
            }
        }
        // The ticking clock is passed, so the submit check follows lock-out timing as it runs out.
        // Busy also disables submit.
        AmbassadorAccentButton(submit, onSubmit, Modifier.fillMaxWidth().testTagged(submitTag), enabled = PinEntryMachine.submittable(entry, now) && !state.busy)
    }
}
