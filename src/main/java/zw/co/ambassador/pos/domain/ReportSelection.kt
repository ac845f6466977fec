/*
 * Describes a report's period, shop and timezone. With no arguments it selects TODAY for a null
 * shop in Africa/Harare. key flattens the fields into one string, and custom turns two ISO dates
 * into CUSTOM instants.
 */
package zw.co.ambassador.pos.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

data class ReportSelection(
    val range: ReportRange = ReportRange.TODAY,
    val shopId: String? = null,
    val from: Instant? = null,
    val to: Instant? = null,
    val timezone: String = "Africa/Harare",
) {
    /**
     * A null shop becomes ALL and absent bounds become blank, so TODAY for owner o gives
     * o|ALL|TODAY|||Africa/Harare.
     */
    fun key(owner: String): String = listOf(
        owner,
        shopId ?: "ALL",
        range,
        from?.toString().orEmpty(),
        to?.toString().orEmpty(),
        timezone,
    ).joinToString("|")

    companion object {
        fun custom(
            fromDate: String,
            toDate: String,
            shopId: String? = null,
            timezone: String = "Africa/Harare",
        ): ReportSelection {
            // An unknown zone id, or dates not in yyyy-MM-dd form, throw before any checks.
            val zone = ZoneId.of(timezone)
            val start = LocalDate.parse(fromDate)
            val end = LocalDate.parse(toDate)
            // Equal dates fail, because the end date is exclusive: to is that day's midnight.
            require(start < end) { "From date must be before to date." }
            // This counts whole days between the dates, so a start and an end two days later give
            // 2.
            require(ChronoUnit.DAYS.between(start, end) <= 366) {
                "Custom ranges can be at most 366 days."
            }
            return ReportSelection(
                range = ReportRange.CUSTOM,
                shopId = shopId,
                from = start.atStartOfDay(zone).toInstant(),
                to = end.atStartOfDay(zone).toInstant(),
                timezone = timezone,
            )
        }
    }
}
