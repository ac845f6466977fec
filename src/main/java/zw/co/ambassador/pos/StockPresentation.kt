package zw.co.ambassador.pos

/** How a product's stock figure is rendered for the shopkeeper. */
data class StockPresentation(
    /** Short user-facing label. */
    val label: String,
    /** Whether the label reads as normal or needs attention. */
    val tone: StockTone,
)
