package zw.co.ambassador.pos

import java.math.BigDecimal

/**
 * Quantity rules shared by entry, basket arithmetic and the offline store.
 *
 * Quantities are [BigDecimal] with text at the edges, so fractional amounts such as
 * 0.25 are kept exactly.
 */
object Quantity {

    /** A quantity is a positive number only; anything else is null. */
    fun parse(text: String): BigDecimal? =
        text.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }

    /**
     * Canonical display form. BigDecimal arithmetic keeps trailing zeros ("2.0"),
     * so they are stripped, and no exponent is shown.
     */
    fun display(value: BigDecimal): String {
        val canonical = value.stripTrailingZeros()
        // stripTrailingZeros turns 100 into 1E+2 (scale −2). setScale(0) brings back "100" instead
        // of "1E+2".
        return (if (canonical.scale() < 0) canonical.setScale(0) else canonical).toPlainString()
    }

    /**
     * Steps the quantity by [delta] whole units.
     */
    fun step(current: String, delta: Int): String {
        val base = current.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val next = base + BigDecimal(delta)
        // For example, "1" with −1 stays "1", "0.5" with −1 stays "0.5", and "" with −1 becomes
        // "1".
        if (next <= BigDecimal.ZERO) {
            // A step to zero or below keeps the current value, or one when there is none.
            return display(if (base <= BigDecimal.ZERO) BigDecimal.ONE else base)
        }
        return display(next)
    }

    /**
     * True only if one whole unit can be removed and the result stays above zero: "1.5" is true,
     * "1" is false.
     */
    fun canDecrease(current: String): Boolean =
        (current.toBigDecimalOrNull() ?: BigDecimal.ZERO) - BigDecimal.ONE > BigDecimal.ZERO

    /**
     * What can be TYPED into a quantity field: digits and the first dot only, cut to
     * at most nine characters.
     */
    fun sanitize(input: String): String {
        val cleaned = StringBuilder()
        for (c in input) if (c.isDigit() || c == '.') cleaned.append(c)
        var text = cleaned.toString()
        val firstDot = text.indexOf('.')
        if (firstDot >= 0) {
            // Only the first dot is kept, so "1.2.3" becomes "1.23".
            text = text.substring(0, firstDot + 1) + text.substring(firstDot + 1).replace(".", "")
        }
        // The cut comes after cleaning, and a kept dot counts toward the nine characters.
        return text.take(9)
    }
}
