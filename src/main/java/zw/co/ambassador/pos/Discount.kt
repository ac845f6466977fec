/*
 * Pairs a discount kind, fixed or percent, with its numeric value.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal

data class Discount(val kind: DiscountKind, val value: BigDecimal)
