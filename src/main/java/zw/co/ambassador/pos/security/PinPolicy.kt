/*
 * Classifies a PIN as wrongly formatted, weak or valid.
 */
package zw.co.ambassador.pos.security

object PinPolicy {
    private val sequences = listOf("123456", "654321", "012345", "543210")

    fun validate(pin: CharArray): PinValidation {
        // isDigit accepts any Unicode digit, not only ASCII 0-9.
        if (pin.size != 6 || pin.any { !it.isDigit() }) return PinValidation.INVALID_FORMAT
        val repeated = pin.all { it == pin[0] }
        // Compares position by position. The size has already been checked as 6, so indexing stays
        // within each sequence.
        val sequential = sequences.any { sequence -> pin.indices.all { pin[it] == sequence[it] } }
        return if (repeated || sequential) PinValidation.WEAK else PinValidation.VALID
    }
}
