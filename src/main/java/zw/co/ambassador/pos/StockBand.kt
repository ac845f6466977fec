package zw.co.ambassador.pos

/** A product's stock level as the shopkeeper should read it — never the raw count. */
enum class StockBand(val label: String) {
    /**
     * Labels are shown text, so rewording changes what shopkeepers read.
     */
    AVAILABLE("Available"),
    LOW("Running low"),
    OUT("Out of stock"),
}
