/*
 * Holds the consecutive failure count and optional lockout end, and the defaults mean no failures.
 */
package zw.co.ambassador.pos.security

import java.time.Instant

data class FailedAttemptState(val consecutive: Int = 0, val lockoutUntil: Instant? = null)
