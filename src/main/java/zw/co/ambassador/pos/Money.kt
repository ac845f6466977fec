package zw.co.ambassador.pos

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object Money {
    private val symbols = mapOf("USD" to "$")
    fun format(amount: BigDecimal?, currency: String = "USD"): String =
        if (amount == null) "$currency —"
        else "$currency ${amount.setScale(2, RoundingMode.HALF_UP).toPlainString()}"

    /**
     * Grouped, comma-separated figures: `$35,000.50` when the currency has a
     * known symbol, `CODE 35,000.50` otherwise, and a leading `-` for
     * signum < 0.
     */
    fun display(amount: BigDecimal?, currency: String = "USD"): String {
        if (amount == null) return format(amount, currency)
        // Locale.US keeps comma grouping and a dot decimal on any device locale.
        val grouped = DecimalFormat(
            "#,##0.00",
            DecimalFormatSymbols(Locale.US),
        ).format(amount.setScale(2, RoundingMode.HALF_UP).abs())
        // The sign is put before the symbol, so -12.345 in USD shows as "-$12.35".
        val sign = if (amount.signum() < 0) "-" else ""
        symbols[currency]?.let { return "$sign$it$grouped" }
        return "$sign$currency $grouped"
    }

    /** Line total from a typed quantity, null when the quantity is not yet valid. */
    fun lineTotal(unitPrice: BigDecimal?, quantity: String): BigDecimal? {
        // Empty or non-numeric input gives null. "2.5" at 3.99 is 9.975, shown as 9.98.
        val q = quantity.toBigDecimalOrNull() ?: return null
        return unitPrice?.multiply(q)?.setScale(2, RoundingMode.HALF_UP)
    }
}
