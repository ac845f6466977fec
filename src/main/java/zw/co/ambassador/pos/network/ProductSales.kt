/*
 * Holds one product's sales totals in a single currency, read from JSON.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * Quantity is a BigDecimal and may be fractional, while transactionCount is a whole Long.
 */
@JsonClass(generateAdapter = false)
data class ProductSales(
    val productId: String,
    val productName: String,
    val currency: String,
    val quantitySold: BigDecimal,
    val salesAmount: BigDecimal,
    val transactionCount: Long,
)
