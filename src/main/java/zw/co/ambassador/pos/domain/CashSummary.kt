package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import zw.co.ambassador.pos.data.CashierSession

/** Cash position for one cashier session. */
data class CashSummary(
    val session: CashierSession,
    val cashSales: BigDecimal,
    val payIns: BigDecimal,
    val payOuts: BigDecimal,
    val expectedCash: BigDecimal,
)
