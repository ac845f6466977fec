/*
 * Formats a lockout duration in seconds as English text for minutes and seconds, with singular
 * forms where the count is one.
 */
package zw.co.ambassador.pos.security

object PinLockout {
    fun countdown(seconds: Long): String {
        val total = seconds.coerceAtLeast(0)
        val minutes = total / 60
        val remainingSeconds = total % 60
        return when {
            // Negative input is floored to 0, giving "0 seconds". An input of 125 gives "2 minutes
            // 5 seconds", and 60 gives "1 minute".
            minutes == 0L -> if (total == 1L) "1 second" else "$total seconds"
            remainingSeconds == 0L -> if (minutes == 1L) "1 minute" else "$minutes minutes"
            else -> {
                val minuteText = if (minutes == 1L) "1 minute" else "$minutes minutes"
                val secondText = if (remainingSeconds == 1L) "1 second" else "$remainingSeconds seconds"
                "$minuteText $secondText"
            }
        }
    }
}
