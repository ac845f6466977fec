/*
 * Gives the sales amount and transaction count in one currency for the span from start to end.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * BigDecimal keeps sales amounts as exact decimals rather than binary floating-point values.
 */
@JsonClass(generateAdapter = false)
data class TrendBucket(
    val start: String,
    val end: String,
    val currency: String,
    val salesAmount: BigDecimal,
    val transactionCount: Long
)
