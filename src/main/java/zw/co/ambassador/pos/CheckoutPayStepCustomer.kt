/*
 * Shows a scrolling chip row, one chip per PaymentMethod entry, bound to the caller-owned
 * methodState; a tap writes that method into the state, and recomposition moves the highlight. If
 * the chosen method requires a customer, a status line and a button follow. The button only calls
 * onChooseCustomer; the text changes only once the caller passes a customer back in.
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
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.domain.PaymentMethod

// Payment method chips, plus the customer line and button when the method needs a customer.
@Composable
internal fun ColumnScope.CheckoutPayStepCustomer(
    customer: LocalCustomer?,
    onChooseCustomer: () -> Unit,
    methodState: MutableState<PaymentMethod>
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Chips follow enum declaration order, and since the state always holds one entry, exactly
        // one chip is selected.
        PaymentMethod.entries.forEach { method ->
            AmbassadorChip(
                label = method.label,
                selected = methodState.value == method,
                onClick = { methodState.value = method },
                modifier = Modifier.testTagged(TestTags.checkoutMethod(method.name))
            )
        }
    }
    if (methodState.value.requiresCustomer) {
        // A null customer gives a prompt in the warning colour; otherwise a muted line names the
        // account being charged.
        Text(
            text = if (customer == null) "A credit sale needs a customer."
            else "Charged to ${customer.name}'s account.",
            style = MaterialTheme.typography.bodyMedium.copy(
                color = if (customer == null) AmbassadorColors.Warning else AmbassadorColors.Muted
            )
        )
        // The label switches between choose and change, but the callback is the same in both
        // cases.
        AmbassadorSecondaryButton(
            text = if (customer == null) "Choose customer" else "Change customer",
            onClick = onChooseCustomer,
            modifier = Modifier.fillMaxWidth().testTagged(TestTags.CHECKOUT_CUSTOMER)
        )
    }
}
