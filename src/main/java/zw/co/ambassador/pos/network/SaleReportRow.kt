/*
 * Holds one sale as a report row with its shop, currency, cashier and time. Amounts and quantities
 * use BigDecimal, and cashierSessionId is the only field that may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = false)
data class SaleReportRow(
    val saleId: String,
    val shopId: String,
    val shopName: String,
    val currency: String,
    val total: BigDecimal,
    val quantitySold: BigDecimal,
    val cashierSessionId: String?,
    val cashierUserId: String,
    val occurredAt: String,
)
