/*
 * Pairs report metadata with a list of ShopSales entries.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SalesByShopReport(
    val metadata: ReportMetadata,
    val shops: List<ShopSales>,
)
