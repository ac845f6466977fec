/*
 * Holds one cart row, either a catalogue product or a custom item when product is null, and
 * derives its gross and net totals from price, quantity and discount.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal

import zw.co.ambassador.pos.data.LocalProduct

data class CartLine(
    val id: String,
    val product: LocalProduct?,
    val name: String,
    val unitPrice: BigDecimal,
    val unitCost: BigDecimal,
    val quantity: BigDecimal,
    val discount: BigDecimal = BigDecimal.ZERO,
    val available: BigDecimal? = null,
) {
    val isCustom: Boolean get() = product == null

    /**
     * Unit price times quantity, passed through Checkout.money before lineTotal subtracts the
     * discount.
     */
    val gross: BigDecimal get() = Checkout.money(unitPrice.multiply(quantity))

    // Gross less discount, never below zero.
    val lineTotal: BigDecimal get() = Checkout.money(gross.subtract(discount)).max(BigDecimal.ZERO)
}
