/*
 * Renders one product row for the checkout list. A nullable stock quantity is turned into a band
 * by Checkout.band and into a tap gate by Checkout.canSell. The band chooses both the label and
 * its colour. A positive cart quantity adds a count badge before the price.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.math.BigDecimal
import zw.co.ambassador.pos.data.LocalProduct

/**
 * One product in the checkout's pick list: name, price, stock band and how many are already in the
 * cart. A product that can't be sold stays visible but takes no tap.
 */
@Composable
internal fun ProductPickRow(
    product: LocalProduct,
    stockQuantity: BigDecimal?,
    inCartQuantity: BigDecimal,
    onClick: () -> Unit,
) {
    // The band is computed once and drives both the text and the colour. A null stock is passed
    // straight to Checkout.band.
    val band = Checkout.band(stockQuantity)
    // The minimum height keeps the row at touch size. clickable comes before padding, so the
    // padded area also takes the tap. The test tag carries the product id.
    Row(
        Modifier.fillMaxWidth().heightIn(min = AmbassadorDimensions.minTouch)
            .clickable(enabled = Checkout.canSell(stockQuantity), onClick = onClick)
            .testTagged(TestTags.checkoutProduct(product.id))
            .padding(horizontal = AmbassadorSpacing.lg, vertical = AmbassadorSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name column all the width left after the badge and the price.
        Column(Modifier.weight(1f)) {
            Text(product.name, style = MaterialTheme.typography.titleMedium)
            Text(
                band.label,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = when (band) {
                        // The when is used as a value over an enum, so it must cover every
                        // StockBand. A new band will not compile until it is given a colour.
                        StockBand.AVAILABLE -> AmbassadorColors.Success
                        StockBand.LOW -> AmbassadorColors.Warning
                        StockBand.OUT -> AmbassadorColors.Danger
                    },
                ),
            )
        }
        // BigDecimal > compares by value, not scale, so 0.00 counts as zero and shows no badge.
        if (inCartQuantity > BigDecimal.ZERO) {
            Text("×${Quantity.display(inCartQuantity)}", style = MaterialTheme.typography.labelLarge.copy(color = AmbassadorColors.Brand))
        }
        Text(Money.display(product.sellingPrice), style = MaterialTheme.typography.titleMedium)
    }
}
