/*
 * Pairs a currency code string with an exact BigDecimal amount.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = false)
data class CurrencyAmount(
    val currency: String,
    val amount: BigDecimal
)
