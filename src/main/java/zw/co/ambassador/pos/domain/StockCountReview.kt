/*
 * Pairs an expected quantity with a physical count for one operation.
 */
package zw.co.ambassador.pos.domain

import java.math.BigDecimal

data class StockCountReview(
    val operationId: String,
    val expectedCurrentQuantity: BigDecimal,
    val physicalQuantity: BigDecimal,
) {
    /**
     * Physical minus expected, so expected 10 and counted 7 gives -3.
     */
    val adjustment: BigDecimal
        get() = physicalQuantity.subtract(expectedCurrentQuantity)
    /**
     * The physical count itself, whatever the expected quantity was.
     */
    val resultingQuantity: BigDecimal
        get() = physicalQuantity
}
