/*
 * Summarises shift cash variances in one currency as a net amount, short and over totals, and
 * shift counts.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * The three counts group shifts by whether their variance was short, over or zero.
 */
@JsonClass(generateAdapter = false)
data class VarianceSummary(
    val currency: String,
    val netVariance: BigDecimal,
    val totalShort: BigDecimal,
    val totalOver: BigDecimal,
    val shortShiftCount: Long,
    val overShiftCount: Long,
    val zeroVarianceShiftCount: Long
)
