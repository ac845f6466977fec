/*
 * Draws a filled brand button whose minimum height, shape and colours come from shared Ambassador
 * tokens. The public composable hands its label and plus flag to a private RowScope helper, which
 * lays out the Button's content row.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.AmbassadorAccentButtonContent(label: String, leadingPlus: Boolean) {
    // The plus icon and its sm-wide gap appear only when leadingPlus is true; otherwise the label
    // stands alone.
    if (leadingPlus) {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(AmbassadorSpacing.sm))
    }
    // Colour is left Unspecified so the label takes the white content colour that Button supplies,
    // instead of the style's own colour.
    Text(
        label,
        style = MaterialTheme.typography.titleMedium.copy(
            color = Color.Unspecified,
            fontSize = 17.sp,
        ),
    )
}

/** The stronger of the two button weights: a filled brand button for the main step of a screen. */
@Composable
fun AmbassadorAccentButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, leadingPlus: Boolean = false) {
    // heightIn sets only a floor, so taller content can still grow the button.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = AmbassadorDimensions.primaryButton),
        enabled = enabled,
        shape = AmbassadorShapes.button,
        colors = ButtonDefaults.buttonColors(containerColor = AmbassadorColors.Brand, contentColor = Color.White),
    ) { AmbassadorAccentButtonContent(text, leadingPlus) }
}
