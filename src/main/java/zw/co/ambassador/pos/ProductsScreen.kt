/*
 * Lists the products held in state, lazily, under a header that shows their count and a refresh
 * button. Each row shows the stock summary from Presentation.stockShort in the danger colour when
 * its tone is ATTENTION. A tap notifies the view model through openProduct and the caller through
 * onProductClick.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.math.BigDecimal
import zw.co.ambassador.pos.data.LocalProduct

/** The shop's catalogue with each product's price and stock; a row opens its detail. */
@Composable
fun ProductsScreen(state: PosUiState, actions: PosActions, onProductClick: (LocalProduct) -> Unit) {
    // The inset is content padding, not a modifier, so it scrolls with the list and the last row
    // can be lifted above it.
    LazyColumn(Modifier.testTagged(TestTags.PRODUCT_LIST).fillMaxSize(), contentPadding = PaddingValues(bottom = AmbassadorDimensions.listBottomInset)) {
        item {
            ListItem(
                headlineContent = { Text(if (state.products.isEmpty()) "No products yet" else "${state.products.size} products") },
                trailingContent = { IconButton(actions.refreshProducts) { Icon(Icons.Filled.Refresh, "Refresh products") } },
            )
        }
        // Keying by id keeps each row's composition attached to its product when the list changes.
        items(state.products, key = { it.id }) { product ->
            val stock = Presentation.stockShort(state.stockLevels[product.id] ?: BigDecimal.ZERO)
            // openProduct runs before onProductClick, so the model is told first which product was
            // chosen.
            ListItem(
                headlineContent = { Text(product.name) },
                supportingContent = { Text(stock.label, color = if (stock.tone == StockTone.ATTENTION) AmbassadorColors.Danger else AmbassadorColors.Muted) },
                trailingContent = { Text(Money.display(product.sellingPrice)) },
                modifier = Modifier.clickable { actions.openProduct(product); onProductClick(product) },
            )
        }
    }
}
