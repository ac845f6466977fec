package zw.co.ambassador.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/** How each primary destination reads in the drawer: label, tag and lead. */
private val PrimaryDestination.entry: Triple<String, String, DrawerLead>
    get() = when (this) {
        PrimaryDestination.HOME -> Triple("Home", TestTags.NAV_HOME, DrawerLead.Vector(Icons.Filled.Home))
        PrimaryDestination.SELL -> Triple("Sell", TestTags.NAV_SELL, DrawerLead.Glyph(R.drawable.ic_ambassador_checkout))
        PrimaryDestination.PRODUCTS -> Triple("Products", TestTags.NAV_PRODUCTS, DrawerLead.Glyph(R.drawable.ic_ambassador_box))
        PrimaryDestination.CUSTOMERS -> Triple("Customers", TestTags.NAV_CUSTOMERS, DrawerLead.Glyph(R.drawable.ic_ambassador_group))
        PrimaryDestination.MORE -> Triple("More", TestTags.NAV_MORE, DrawerLead.Vector(Icons.Filled.MoreVert))
    }

/** The navigation drawer: the primary destinations, then the business's other workspaces. */
@Composable
internal fun AmbassadorDrawerContent(state: PosUiState, selected: PrimaryDestination, pendingOrders: Int, actions: DrawerActions) {
    ModalDrawerSheet(Modifier.testTagged(TestTags.NAV_DRAWER).fillMaxWidth(AmbassadorDimensions.drawerWidthFraction), drawerContainerColor = AmbassadorColors.Card) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Image(painterResource(R.drawable.ambassador_wordmark), "Ambassador", Modifier.padding(AmbassadorSpacing.lg).height(AmbassadorDimensions.mastheadLogo))
            for (d in Presentation.destinations(state.context?.role.orEmpty())) {
                val (label, tag, lead) = d.entry
                DrawerEntry(label, tag, lead, selected = d == selected) { actions.onDestination(d) }
            }
            HorizontalDivider(Modifier.padding(vertical = AmbassadorSpacing.sm))
            DrawerEntry("Orders", TestTags.NAV_ORDERS, DrawerLead.Count(pendingOrders), onClick = actions.onOrders)
            DrawerEntry("Action centre", TestTags.NAV_ACTION_CENTRE, DrawerLead.Glyph(R.drawable.ic_ambassador_sparkle), onClick = actions.onActionCentre)
            DrawerEntry("Online catalogue", TestTags.NAV_CATALOG, DrawerLead.Glyph(R.drawable.ic_ambassador_storefront), onClick = actions.onOnlineCatalog)
            DrawerEntry("Shift and cash", TestTags.NAV_FINANCE, DrawerLead.Glyph(R.drawable.ic_ambassador_dollar), onClick = actions.onFinance)
            DrawerEntry("Coupons", TestTags.NAV_COUPONS, DrawerLead.Glyph(R.drawable.ic_ambassador_ticket), onClick = actions.onCoupons)
            DrawerEntry("Transactions", TestTags.NAV_TRANSACTIONS, DrawerLead.Glyph(R.drawable.ic_ambassador_wallet), onClick = actions.onTransactions)
            DrawerEntry("Reports", TestTags.NAV_REPORTS, DrawerLead.Glyph(R.drawable.ic_ambassador_bars), onClick = actions.onReports)
            if (Presentation.canManageBusiness(state.context?.role.orEmpty())) {
                DrawerEntry("Staff", TestTags.NAV_STAFF, DrawerLead.Glyph(R.drawable.ic_ambassador_group), onClick = actions.onStaff)
            }
            DrawerEntry("Manage security", TestTags.NAV_DRAWER_MANAGE, DrawerLead.Vector(Icons.Filled.Settings), onClick = actions.onManage)
            DrawerEntry("Website", TestTags.NAV_DRAWER_WEB, DrawerLead.Glyph(R.drawable.ic_ambassador_grid), onClick = actions.onOpenWeb)
        }
    }
}

@Composable
private fun DrawerEntry(label: String, tag: String, lead: DrawerLead, selected: Boolean = false, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.testTagged(tag).padding(horizontal = AmbassadorSpacing.md),
        colors = NavigationDrawerItemDefaults.colors(selectedContainerColor = AmbassadorColors.BrandTint),
        icon = {
            when (lead) {
                is DrawerLead.Vector -> Icon(lead.icon, null)
                is DrawerLead.Glyph -> Icon(painterResource(lead.iconRes), null)
                // A count lead shows nothing at zero.
                is DrawerLead.Count -> if (lead.value > 0) Badge { Text("${lead.value}") }
            }
        },
    )
}
