package zw.co.ambassador.pos

/**
 * A single point-in-time reading of the figures the Home workspace shows.
 */
data class HomeSnapshot(
    val salesAmount: String,
    val completedSales: Long,
    val registeredProducts: Int,
    val stockValue: String,
    val stock: StockSummary,
    val stockExceptions: Int,
    val customers: Int,
    val expenses: Int,
    val pendingOrders: Int,
    val storeDetailsComplete: Boolean,
)
