/*
 * Gathers the results of many report queries into one immutable value. It holds a required
 * dashboard and optional sales, stock and cash sections. It also carries three row lists, each
 * paired with a nullable cursor string, plus status fields about the report as a whole.
 */
package zw.co.ambassador.pos.domain

import java.time.Instant
import zw.co.ambassador.pos.network.CashVarianceReport
import zw.co.ambassador.pos.network.CashierSessionReportRow
import zw.co.ambassador.pos.network.DashboardReport
import zw.co.ambassador.pos.network.SaleReportRow
import zw.co.ambassador.pos.network.SalesByProductReport
import zw.co.ambassador.pos.network.SalesByShopReport
import zw.co.ambassador.pos.network.SalesSummaryReport
import zw.co.ambassador.pos.network.SalesTrendReport
import zw.co.ambassador.pos.network.StockExceptionsReport
import zw.co.ambassador.pos.network.StockMovementReportRow
import zw.co.ambassador.pos.network.StockReport

/**
 * Only dashboard is required; every other section is nullable, and each list sits beside its own
 * cursor field. The last three fields, online, partial and updatedAt, are not tied to any one
 * section. As a data class, equality and copy cover all seventeen fields, including updatedAt.
 */
data class BusinessReport(
    val dashboard: DashboardReport,
    val summary: SalesSummaryReport?,
    val trend: SalesTrendReport?,
    val byShop: SalesByShopReport?,
    val byProduct: SalesByProductReport?,
    val sales: List<SaleReportRow>,
    val salesCursor: String?,
    val stock: StockReport?,
    val exceptions: StockExceptionsReport?,
    val movements: List<StockMovementReportRow>,
    val movementCursor: String?,
    val sessions: List<CashierSessionReportRow>,
    val sessionCursor: String?,
    val variance: CashVarianceReport?,
    val online: Boolean,
    val partial: Boolean,
    val updatedAt: Instant,
)
