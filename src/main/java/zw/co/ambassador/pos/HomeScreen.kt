/*
 * Builds the home dashboard as one vertically scrolling column. A slate header holds the menu,
 * shop selector, status chip, greeting and today's sales, and below it sit four quick actions, a
 * stock card, a customer count and a set-up card. Figures come from the precomputed home snapshot,
 * while the exception rows, product names and shop list are read from state. Every navigation goes
 * through a callback passed in, so the only state the screen keeps is the reveal flag for the
 * sales amount.
 */
package zw.co.ambassador.pos

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import java.time.LocalTime
import zw.co.ambassador.pos.data.StockException

/** The hub: today's figures under a slate header, quick actions, stock and the set-up prompt. */
@Composable
fun HomeScreen(
    state: PosUiState,
    home: HomeSnapshot,
    onOpenDrawer: () -> Unit,
    onPickShop: () -> Unit,
    onSell: () -> Unit,
    onAddProduct: () -> Unit,
    onProducts: () -> Unit,
    onSelectException: (StockException) -> Unit,
    onAddCustomer: () -> Unit,
    onExpenses: () -> Unit,
    onMore: () -> Unit,
    onShift: () -> Unit,
    statusChip: @Composable () -> Unit,
) {
    // The amount starts hidden, so a customer at the counter doesn't read the day's takings.
    val revealed = rememberSaveable { mutableStateOf(false) }
    // Tints the system bars in the same slate used for the header background.
    AmbassadorSystemBarsTinted(AmbassadorColors.Slate)
    // The whole page scrolls as one column, so the header scrolls away with the cards instead of
    // staying pinned.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.lg)) {
        Column(Modifier.testTagged(TestTags.HOME_HEADER).fillMaxWidth().background(AmbassadorColors.Slate, AmbassadorShapes.homeHeader).padding(bottom = AmbassadorSpacing.xl)) {
            Row(Modifier.testTagged(TestTags.HOME_COLLAPSED_BAR).height(AmbassadorDimensions.homeCollapsedBar).padding(end = AmbassadorSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onOpenDrawer, Modifier.testTagged(TestTags.HOME_COLLAPSED_MENU)) { Icon(Icons.Filled.Menu, "Menu", tint = AmbassadorColors.OnSlate) }
                // weight(1f) gives the selector the width left between the menu button and the
                // status chip, and Presentation.shopSwitchable decides from the shop count whether
                // it can switch shops.
                ShopSelector(state.shop?.name, Presentation.shopSwitchable(state.shops.size), onPickShop, Modifier.weight(1f), AmbassadorColors.OnSlate)
                statusChip()
            }
            Column(Modifier.padding(horizontal = AmbassadorSpacing.xl)) {
                // The hour is read from the device clock each time this recomposes, so the
                // greeting changes only on recomposition.
                Text(Presentation.greeting(LocalTime.now().hour), color = AmbassadorColors.SlateMuted)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While hidden, a fixed mask of six dots replaces the amount, so its length
                    // gives no hint of the figure.
                    Text(if (revealed.value) home.salesAmount else "••••••", Modifier.testTagged(TestTags.HOME_SALES_AMOUNT), style = AmbassadorMoneyStyle.copy(color = AmbassadorColors.OnSlate))
                    // The eye receives the state holder itself, not its value, so it can flip
                    // revealed on its own.
                    AmbassadorHomeHeaderEye(revealed)
                }
                Text("Sales today ${Presentation.completedSalesLabel(home.completedSales)}", color = AmbassadorColors.SlateMuted)
            }
        }
        Row(Modifier.padding(horizontal = AmbassadorSpacing.lg), horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
            QuickAction("Log sale", R.drawable.ic_ambassador_checkout, TestTags.HOME_LOG_SALE, onSell, Modifier.weight(1f))
            QuickAction("Expense", R.drawable.ic_ambassador_wallet, TestTags.HOME_NEW_EXPENSE, onExpenses, Modifier.weight(1f))
            QuickAction("Customer", R.drawable.ic_ambassador_group, TestTags.HOME_NEW_CUSTOMER, onAddCustomer, Modifier.weight(1f))
            QuickAction("Shift", R.drawable.ic_ambassador_dollar, null, onShift, Modifier.weight(1f))
        }
        HomeCard {
            Text("Stock", style = MaterialTheme.typography.titleLarge)
            Text("${home.registeredProducts} products · worth ${home.stockValue}")
            Text("${StockBand.AVAILABLE.label} ${home.stock.available} · ${StockBand.LOW.label} ${home.stock.runningLow} · ${StockBand.OUT.label} ${home.stock.outOfStock}")
            // The block is gated by the snapshot's count but lists state.exceptions, so both must
            // describe the same exceptions for the summary to match the rows.
            if (home.stockExceptions > 0) {
                Text(Presentation.stockAttentionSummary(home.stockExceptions), Modifier.testTagged(TestTags.HOME_STOCK_HELP), color = AmbassadorColors.Warning)
                for (exception in state.exceptions) {
                    // Searches the products once per exception, and an exception whose product is
                    // not in state reads as "A product".
                    val name = state.products.firstOrNull { it.id == exception.productId }?.name ?: "A product"
                    // clickable comes before padding, so the padded area is part of the tap
                    // target.
                    Text("$name: ${exception.type.spoken()}", Modifier.fillMaxWidth().clickable { onSelectException(exception) }.padding(vertical = AmbassadorSpacing.xs))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm)) {
                AmbassadorSecondaryButton("Manage stock", onProducts, Modifier.testTagged(TestTags.HOME_MANAGE_STOCK))
                AmbassadorSecondaryButton("Add product", onAddProduct, Modifier.testTagged(TestTags.HOME_STOCK_ADD))
            }
        }
        HomeCard { Text(Presentation.customersRegisteredLabel(home.customers)) }
        // Shown only while storeDetailsComplete is false, and tapping it opens More.
        if (!home.storeDetailsComplete) {
            HomeCard(Modifier.testTagged(TestTags.HOME_SETUP).clickable(onClick = onMore)) {
                Text("Finish setting up your shop", style = MaterialTheme.typography.titleMedium)
                Text("Add your shop's details, staff and licence under More.")
            }
        }
    }
}

/**
 * A tappable tile with an icon above a label. The caller's modifier comes first and carries the
 * Row weight, and a test tag is added only when one is given, as Shift passes null.
 */
@Composable
private fun QuickAction(label: String, @DrawableRes icon: Int, tag: String?, onClick: () -> Unit, modifier: Modifier) {
    Column(
        modifier.then(if (tag != null) Modifier.testTagged(tag) else Modifier).background(AmbassadorColors.Card, AmbassadorShapes.homeCard)
            .clickable(onClick = onClick).padding(vertical = AmbassadorSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description is given, and the label below names the action.
        Icon(painterResource(icon), null, tint = AmbassadorColors.Brand)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The caller's modifier sits after the background and before the inner padding, so a clickable
 * passed in covers the card and its inner padding but not the outer horizontal margin.
 */
@Composable
private fun HomeCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        Modifier.padding(horizontal = AmbassadorSpacing.lg).fillMaxWidth().background(AmbassadorColors.Card, AmbassadorShapes.homeCard).then(modifier).padding(AmbassadorSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.sm),
    ) { content() }
}
