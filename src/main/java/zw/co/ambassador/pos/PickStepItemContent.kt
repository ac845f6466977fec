/*
 * Renders the product row at a list index, reading its stock level from the UI state and its cart
 * quantity from the cart.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import zw.co.ambassador.pos.data.LocalProduct

internal class PickStepItemContent(
    private val items: List<LocalProduct>,
    private val state: PosUiState,
    private val cart: Cart,
    private val onPick: (LocalProduct) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        ProductPickRow(
            product = product,
            stockQuantity = state.stockLevels[product.id],
            inCartQuantity = Checkout.quantityOf(cart, product.id),
            onClick = { onPick(product) },
        )
    }
}
