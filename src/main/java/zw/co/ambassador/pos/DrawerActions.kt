/*
 * Collects the drawer's callbacks, one taking a primary destination and one per other entry; each
 * defaults to a no-op, so callers pass only the handlers they need.
 */
package zw.co.ambassador.pos

internal class DrawerActions(
    val onDestination: (PrimaryDestination) -> Unit = {},
    val onOrders: () -> Unit = {},
    val onActionCentre: () -> Unit = {},
    val onOnlineCatalog: () -> Unit = {},
    val onFinance: () -> Unit = {},
    val onCoupons: () -> Unit = {},
    val onTransactions: () -> Unit = {},
    val onReports: () -> Unit = {},
    val onStaff: () -> Unit = {},
    val onManage: () -> Unit = {},
    val onOpenWeb: () -> Unit = {},
)
