package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * Per-shop sales total.
 *
 * @param salesAmount       total sales amount for the shop in [currency].
 */
@JsonClass(generateAdapter = false)
data class ShopSales(
    val shopId: String,
    val shopName: String,
    val currency: String,
    val salesAmount: BigDecimal,
    val transactionCount: Long,
)
