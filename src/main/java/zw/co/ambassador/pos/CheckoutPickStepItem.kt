/*
 * Places the shift prompt as a lazy-list item and forwards the start-shift callback unchanged.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CheckoutPickStepItem(
    onStartShift: () -> Unit
) {
    ShiftPrompt(onStartShift = onStartShift)
}
