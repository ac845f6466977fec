package zw.co.ambassador.pos.security

/** Result of verifying an entered PIN. */
enum class PinVerification {
    /**
     * Reordering these constants changes their ordinals and any ordinal-based comparisons.
     */
    VALID,
    INCORRECT,
    RECOVERY_REQUIRED,
}
