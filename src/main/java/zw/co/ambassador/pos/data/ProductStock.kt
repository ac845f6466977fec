/*
 * Carries a query result that reads column id as productId and column litres as quantity.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import java.math.BigDecimal

data class ProductStock(
    @ColumnInfo(name = "id") val productId: String,
    @ColumnInfo(name = "litres") val quantity: BigDecimal
)
