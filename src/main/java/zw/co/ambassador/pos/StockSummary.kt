package zw.co.ambassador.pos

/** Product counts per stock band; [total] sums every band. */
data class StockSummary(
    val available: Int,
    val runningLow: Int,
    val outOfStock: Int,
    val inventoryDisabled: Int,
    val attention: Int,
) {
    /**
     * Recomputed on each read; for example, counts 3, 1, 0, 2 and 1 total 7.
     */
    val total: Int get() = available + runningLow + outOfStock + inventoryDisabled + attention
}
