package zw.co.ambassador.pos

/** How a stock label should read on screen: plain, or flagged for attention. */
enum class StockTone {
    /**
     * StockPresentation pairs one of these tones with its label text.
     */
    NORMAL,
    ATTENTION,
}
