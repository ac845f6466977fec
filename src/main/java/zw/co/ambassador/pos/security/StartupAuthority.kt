/*
 * Maps startup facts to a stage name. The checks run in order and the first failing one decides,
 * so a bad PIN outranks everything else.
 */
package zw.co.ambassador.pos.security

/** Pure startup authority decision. */
object StartupAuthority {
    fun evaluate(
        pinValid: Boolean,
        deviceActive: Boolean,
        ownerLicenseValid: Boolean,
        role: String,
        hasAuthorizedShop: Boolean,
    ): StartupDecision = when {
        !pinValid -> StartupDecision("PIN")
        !deviceActive -> StartupDecision("RECOVERY_REQUIRED")
        !ownerLicenseValid -> StartupDecision("LOCKED")
        // Example: a "SHOP_KEEPER" with no authorized shop gets "DENIED", while any other role in
        // that case gets "LOCKED".
        role == "SHOP_KEEPER" && !hasAuthorizedShop -> StartupDecision("DENIED")
        !hasAuthorizedShop -> StartupDecision("LOCKED")
        else -> StartupDecision("POS")
    }
}
