/*
 * Holds the stage name that StartupAuthority.evaluate chooses.
 */
package zw.co.ambassador.pos.security

data class StartupDecision(val stage: String)
