/*
 * Kinds of stock operation: receipts, adjustment directions, damage and loss.
 */
package zw.co.ambassador.pos.domain

enum class StockOperation {
    RECEIPT,
    ADJUSTMENT_INCREASE,
    ADJUSTMENT_DECREASE,
    DAMAGE,
    LOSS,
}
