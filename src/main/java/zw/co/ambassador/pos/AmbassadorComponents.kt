package zw.co.ambassador.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

/** Tags a node with one of [TestTags]' stable tags. */
fun Modifier.testTagged(tag: String): Modifier = testTag(tag)

/** The backdrop every workspace sits on. */
@Composable
fun AmbassadorBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxSize().background(AmbassadorColors.Surface)) { content() }
}

/** A labelled text field with an optional placeholder and support line under it. */
@Composable
fun AmbassadorTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    support: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = support?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        visualTransformation = visualTransformation,
        shape = AmbassadorShapes.button,
    )
}

/** The quieter of the two button weights: an outlined button for secondary choices. */
@Composable
fun AmbassadorSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = AmbassadorDimensions.secondaryButton),
        enabled = enabled,
        shape = AmbassadorShapes.button,
    ) { Text(text, style = MaterialTheme.typography.labelLarge.copy(color = AmbassadorColors.Brand)) }
}

/** A pill that shows whether its choice is selected. */
@Composable
fun AmbassadorChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = modifier,
        shape = AmbassadorShapes.chip,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = AmbassadorColors.BrandTint,
            selectedLabelColor = AmbassadorColors.BrandDark,
        ),
    )
}
