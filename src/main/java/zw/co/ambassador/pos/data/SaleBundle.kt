package zw.co.ambassador.pos.data

/**
 * The complete record of one sale: header, lines, payments and
 * receipt.
 */
data class SaleBundle(
    val sale: Sale,
    val items: List<SaleItem>,
    val payments: List<SalePayment>,
    val receipt: Receipt?,
    /** Voids recorded against the lines of this sale. */
    val voids: List<LineVoid> = emptyList(),
)
