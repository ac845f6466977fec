/*
 * Room row for one sale line, linked to its sale by saleId, keeping its own copy of the product
 * name beside a nullable productId.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "sale_items")
data class SaleItem(
    @PrimaryKey val id: String,
    val saleId: String,
    val productId: String?,
    val productNameSnapshot: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val unitCost: BigDecimal,
    val lineTotal: BigDecimal,
    val inventoryMovementId: String?,
    val ownerId: String? = null,
)
