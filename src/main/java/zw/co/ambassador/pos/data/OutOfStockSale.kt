package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stock projection kept for a sale that found no stock; the sync pass clears the superseded
 * ones (catalogVersion 0 or below) and the local opening-stock rows (ids starting "local-").
 */
@Entity(tableName = "out_of_stock_sales")
data class OutOfStockSale(
    @PrimaryKey val id: String,
    val catalogVersion: Long,
)
