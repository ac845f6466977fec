/*
 * Pairs report metadata with a list of ProductSales entries.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SalesByProductReport(
    val metadata: ReportMetadata,
    val products: List<ProductSales>,
)
