package zw.co.ambassador.pos

import java.math.BigDecimal

/**
 * The numbers the Home workspace shows, computed from the shared UI state.
 */
object HomePresentation {

    /**
     * Revenue and the completed count come from the same filtered list, so sales in any status
     * other than AWAITING_RECONCILIATION or SYNCED (completed, before or after sync) affect
     * neither figure.
     */
    fun snapshot(state: PosUiState): HomeSnapshot {
        val completedToday = state.todaySales.filter { it.status == "AWAITING_RECONCILIATION" || it.status == "SYNCED" }
        // Starting from ZERO means an empty day shows a zero amount rather than the null dash.
        val revenue = completedToday.fold(BigDecimal.ZERO) { sum, sale -> sum + sale.total }
        // Sales are reported in the open shift's currency; falls back to USD
        // when no shift is open.
        val salesAmount = Money.display(
            revenue,
            state.currentShift?.session?.currency ?: "USD",
        )

        return HomeSnapshot(
            salesAmount = salesAmount,
            completedSales = completedToday.size.toLong(),
            registeredProducts = state.products.count { it.status == "ACTIVE" },
            stockValue = Money.display(Presentation.stockValue(state.products, state.stockLevels)),
            stock = Presentation.stockSummary(state.products, state.stockLevels),
            stockExceptions = state.exceptions.size,
            customers = state.customers.count { it.status == "ACTIVE" },
            expenses = 0,
            pendingOrders = 0,
            storeDetailsComplete = false,
        )
    }
}
