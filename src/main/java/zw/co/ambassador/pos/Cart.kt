/*
 * Holds an immutable in-progress sale and derives its counts and money figures from the lines on
 * every read, passing sums through Checkout.money and Checkout.orderDiscount.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal
import java.util.UUID

/**
 * copy() keeps the existing draftId; only a fresh construction draws a new one.
 */
data class Cart(
  val lines: List<CartLine> = emptyList(),
  val discount: Discount? = null,
  val note: String = "",
  val customerId: String? = null,
  /** Id for this in-progress sale; a random UUID unless one is given. */
  val draftId: String = UUID.randomUUID().toString(),
) {
  val isEmpty: Boolean get() = lines.isEmpty()
  val itemCount: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.quantity }
  val subtotal: BigDecimal get() = Checkout.money(lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.lineTotal })
  val lineDiscountTotal: BigDecimal get() = Checkout.money(lines.fold(BigDecimal.ZERO) { acc, line -> acc + (line.gross - line.lineTotal) })
  val orderDiscount: BigDecimal get() = Checkout.orderDiscount(subtotal, discount)
  val total: BigDecimal get() = Checkout.money(subtotal - orderDiscount)
}
