/*
 * A warning card telling the seller that a shift must be open before a sale. Its one button calls
 * onStartShift, so the caller decides what starting a shift does.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Tells the seller a shift must be open before a sale, with the button that starts one. */
@Composable
internal fun ShiftPrompt(onStartShift: () -> Unit) {
    // Padding is applied twice. The outer padding sits outside the background and spaces the card
    // from its surroundings. The inner padding sits inside it and keeps the text off the card's
    // edge.
    Column(
        Modifier.fillMaxWidth().padding(AmbassadorSpacing.lg)
            .background(AmbassadorColors.WarningTint, AmbassadorShapes.card)
            .testTagged(TestTags.CHECKOUT_SHIFT_PROMPT)
            .padding(AmbassadorSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm),
    ) {
        Text("No shift is open", style = MaterialTheme.typography.titleMedium)
        Text("Start your shift before making a sale.", style = MaterialTheme.typography.bodyMedium)
        // The test tag lets UI tests find the button separately from the card's own tag.
        AmbassadorSecondaryButton(
            text = "Start shift",
            onClick = onStartShift,
            modifier = Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_START_SHIFT),
        )
    }
}
