package zw.co.ambassador.pos.security

/** Result of a refresh attempt. */
enum class RefreshResult {
    /**
     * Reordering these constants changes their ordinals and any ordinal-based comparisons.
     */
    UPDATED,
    NETWORK_UNAVAILABLE,
    DEVICE_SESSION_INVALID,
    DEVICE_REVOKED,
    FAILED,
}
