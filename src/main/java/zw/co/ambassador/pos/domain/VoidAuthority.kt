package zw.co.ambassador.pos.domain

/**
 * A void is OWNER-only; any other role, or no role at all, is refused.
 */
object VoidAuthority {
    const val REFUSAL =
        "Your PIN doesn't allow voids. Only the business owner can void a line."

    /**
     * Exact, case-sensitive match. A null role never permits.
     */
    fun permits(role: String?): Boolean = role == "OWNER"
}
