package zw.co.ambassador.pos.data

import java.math.BigDecimal

/**
 * Equality compares BigDecimal scale too, so quantities 2.5 and 2.50 differ.
 */
data class SaleItem(
    val id: String,
    val saleId: String,
    val productId: String?,
    val productNameSnapshot: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val unitCost: BigDecimal,
    val lineTotal: BigDecimal,
    val inventoryMovementId: String?,
)
