package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import zw.co.ambassador.pos.data.LocalProduct

/** An immutable record of what was sold. */
data class SaleLine(
    val product: LocalProduct?,
    val name: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val unitCost: BigDecimal,
    val lineTotal: BigDecimal,
)
