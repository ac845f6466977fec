/*
 * Picks a PBKDF2 iteration count by timing one probe run of probeIterations and scaling it towards
 * targetMillis. The result is clamped to the minimum and maximum bounds.
 */
package zw.co.ambassador.pos.security

import kotlin.math.roundToInt

class PinCalibration(
    val minimumIterations: Int = 15_000,
    val maximumIterations: Int = 60_000,
    private val probeIterations: Int = 10_000,
    private val targetMillis: Long = 275,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    init {
        require(minimumIterations >= 10_000 && maximumIterations >= minimumIterations)
        require(probeIterations in 1..maximumIterations && targetMillis > 0)
    }

    fun calibrate(run: (Int) -> Unit): Int {
        val started = nanoTime()
        run(probeIterations)
        // Floors the duration at one nanosecond so the division below never divides by zero.
        val measured = (nanoTime() - started).coerceAtLeast(1)
        val elapsedMillis = measured / 1_000_000.0
        // For example, if the 10,000-iteration probe takes 50 ms, 10,000 × 275/50 gives 55,000. If
        // it takes 20 ms, the result is 137,500, which is clamped to 60,000.
        val scaled = (probeIterations * (targetMillis / elapsedMillis)).roundToInt()
        return scaled.coerceIn(minimumIterations, maximumIterations)
    }
}
