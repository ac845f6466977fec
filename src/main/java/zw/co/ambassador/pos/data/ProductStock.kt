package zw.co.ambassador.pos.data

import java.math.BigDecimal

/**
 * Generated equals compares quantity by scale too, so 2 and 2.0 differ.
 */
data class ProductStock(
    val productId: String,
    val quantity: BigDecimal
)
