/*
 * Draws an outlined counterpart of the accent button, with the same minimum height and shape
 * tokens, a 1.5 dp brand border and a brand content colour. A private RowScope helper fills the
 * row. The icon is a drawable resource id rather than a vector, so a null id decides whether it
 * appears, in place of a flag.
 */
package zw.co.ambassador.pos

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.AmbassadorAccentOutlinedButtonContent(
    label: String,
    @DrawableRes icon: Int? = null,
) {
    // A null id skips both the icon and the sm spacer, leaving the label alone in the row.
    if (icon != null) {
        // painterResource loads the drawable by its id. A null contentDescription marks the icon
        // as decorative, since the label already names the action.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(AmbassadorSpacing.sm))
    }
    // An Unspecified colour lets the label follow the outlined button's brand content colour.
    Text(
        label,
        style = MaterialTheme.typography.titleMedium.copy(
            color = Color.Unspecified,
            fontSize = 17.sp,
        ),
    )
}

/** A brand-outlined button at the accent button's height, with an optional leading drawable. */
@Composable
fun AmbassadorAccentOutlinedButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, @DrawableRes icon: Int? = null) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = AmbassadorDimensions.primaryButton),
        enabled = enabled,
        shape = AmbassadorShapes.button,
        border = BorderStroke(1.5.dp, AmbassadorColors.Brand),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = AmbassadorColors.Brand),
    ) { AmbassadorAccentOutlinedButtonContent(text, icon) }
}
