package zw.co.ambassador.pos.domain

import java.math.BigDecimal

/** The tender collected for one order: a [method], and the optional [tendered] amount handed over.
 */
data class SaleTender(
    val method: PaymentMethod,
    val tendered: BigDecimal? = null,
)
