/*
 * Holds report data in the same shape as BusinessReport's first fourteen fields, with the same
 * names, types, order and nullability. It leaves out the online, partial and updatedAt status
 * fields.
 */
package zw.co.ambassador.pos.domain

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
 * Because the fields match BusinessReport by name and type, a BusinessReport can be built from
 * this payload by copying each field and supplying the three status values. As a data class it
 * gets equals, hashCode and copy from these fourteen fields.
 */
data class CachedReportPayload(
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
)
