/*
 * Moshi-mapped license period whose dates, amount and currency are all required strings and are
 * not parsed as numbers.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LicenseView(
    val id: String,
    val type: String,
    val validFrom: String,
    val validUntil: String,
    val amount: String,
    val currency: String,
)
