/*
 * Collects the cash handed over, either typed into a field filtered by Quantity.sanitize or set by
 * tapping a chip from Checkout.quickAmounts for the cart total; both paths write into the
 * caller-owned tenderedState. Change is passed in, not computed here, and is only displayed.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import java.math.BigDecimal

// Amount tendered field, quick amount chips and the change due row.
@Composable
internal fun ColumnScope.CheckoutPayStepTendered(
    tenderedState: MutableState<String>,
    cart: Cart,
    change: BigDecimal?
) {
    // Read once, so the chips and the change row compare against the same value in one
    // composition.
    val tendered = tenderedState.value
    // The placeholder is the cart total with any leading "$" removed, which pairs with the hint
    // that a blank field means the exact amount.
    AmbassadorTextField(
        value = tendered,
        onValueChange = { tenderedState.value = Quantity.sanitize(it) },
        label = "Amount tendered",
        modifier = Modifier.testTagged(TestTags.CHECKOUT_TENDERED),
        placeholder = Money.display(cart.total).removePrefix("$"),
        keyboardType = KeyboardType.Decimal,
        imeAction = ImeAction.Done,
        support = "Leave blank for the exact amount."
    )
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Selection uses compareTo, which ignores scale: typed "10" matches an amount of 10.00,
        // which equals() would reject.
        Checkout.quickAmounts(cart.total).forEach { amount ->
            AmbassadorChip(
                label = Money.display(amount),
                selected = tendered.toBigDecimalOrNull()?.compareTo(amount) == 0,
                onClick = { tenderedState.value = amount.toPlainString() }
            )
        }
    }
    // Merged semantics let screen readers announce the label and the amount together.
    Row(
        Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_CHANGE).semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Change due", style = MaterialTheme.typography.titleMedium)
        Text(
            text = when {
                // Blank input shows zero and never "Short", whatever change holds.
                tendered.isBlank() -> Money.display(BigDecimal.ZERO)
                // A null change with text present shows "Short" in the danger colour.
                change != null -> Money.display(change)
                else -> "Short"
            },
            style = MaterialTheme.typography.headlineSmall.copy(
                color = if (change == null && tendered.isNotBlank()) AmbassadorColors.Danger else AmbassadorColors.Ink
            )
        )
    }
}
