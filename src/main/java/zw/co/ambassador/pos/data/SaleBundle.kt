package zw.co.ambassador.pos.data

import androidx.room.Embedded
import androidx.room.Relation
/**
 * The complete record of one sale: header, lines, payments and
 * receipt.
 */
data class SaleBundle(
    @Embedded val sale: Sale,
    @Relation(parentColumn = "id", entityColumn = "saleId") val items: List<SaleItem>,
    @Relation(parentColumn = "id", entityColumn = "saleId") val payments: List<SalePayment>,
    @Relation(parentColumn = "id", entityColumn = "saleId") val receipt: Receipt?,
    /** Voids recorded against the lines of this sale. */
    @Relation(parentColumn = "id", entityColumn = "saleId") val voids: List<LineVoid> = emptyList(),
)
