/*
 * Toggles a caller-owned MutableState flag through an icon button. The glyph and the accessibility
 * label both read that same state, so they switch together on each tap.
 */
package zw.co.ambassador.pos

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.Modifier

@Composable
private fun AmbassadorHomeHeaderEyeGlyphContent(revealed: MutableState<Boolean>) {
    EyeGlyph(revealed.value)
}

/** The home header's eye: shows or hides the sales amount. */
@Composable
internal fun AmbassadorHomeHeaderEye(revealed: MutableState<Boolean>) {
    // The description names the action a tap performs, so it reads Hide while the amount is
    // revealed.
    IconButton(
        onClick = { revealed.value = !revealed.value },
        modifier = Modifier.testTagged(TestTags.HOME_HERO_EYE)
            .semantics { contentDescription = if (revealed.value) "Hide sales" else "Show sales" },
    ) { AmbassadorHomeHeaderEyeGlyphContent(revealed) }
}
