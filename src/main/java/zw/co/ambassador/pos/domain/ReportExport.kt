/*
 * Holds a report file's name together with its raw byte content.
 */
package zw.co.ambassador.pos.domain

data class ReportExport(
    val filename: String,
    val bytes: ByteArray,
)
