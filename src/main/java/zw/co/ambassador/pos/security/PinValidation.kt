package zw.co.ambassador.pos.security

/** Result of validating an operator-chosen PIN. */
enum class PinValidation {
    /**
     * Reordering these constants changes their ordinals and any ordinal-based comparisons.
     */
    VALID,
    INVALID_FORMAT,
    WEAK,
}
