/*
 * Lists preset reporting periods, plus CUSTOM, whose bounds ReportSelection.custom sets
 * explicitly.
 */
package zw.co.ambassador.pos.domain

enum class ReportRange {
    TODAY,
    YESTERDAY,
    LAST_7_DAYS,
    THIS_MONTH,
    CUSTOM,
}
