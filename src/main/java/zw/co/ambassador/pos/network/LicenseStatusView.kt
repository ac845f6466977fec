/*
 * Moshi-mapped license state: only status is required, and the period id, type and validity dates
 * may all be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LicenseStatusView(
    val status: String,
    val licensePeriodId: String?,
    val type: String?,
    val validFrom: String?,
    val validUntil: String?,
)
