package zw.co.ambassador.pos.security

/**
 * Reduces asynchronous authentication signals to the single visible state the
 * user commands. Session restoration may always answer, but it cannot govern
 * the lock screen or the registration/recovery branches.
 */
object AuthStages {
    private val owned = setOf("PIN", "LOGIN", "LOGIN_PIN", "FORGOT_PIN", "PIN_CREATE", "RECOVERY_REQUIRED")

    fun authenticationOwns(stage: String): Boolean = stage in owned

    /**
     * While authentication owns the current stage, observer proposals are dropped. Otherwise the
     * proposal wins.
     */
    fun observerEmission(currentStage: String, proposedStage: String): String =
        if (authenticationOwns(currentStage)) currentStage else proposedStage

    /**
     * Locking always returns "PIN", whatever the current stage.
     */
    fun lockEmission(@Suppress("UNUSED_PARAMETER") currentStage: String): String = "PIN"

    fun unlockMobile(
        signInMobile: String?,
        role: String?,
        ownerMobile: String?,
    ): String? {
        // The sign-in mobile wins. The owner mobile is used only for role "OWNER" and when not
        // blank, otherwise null.
        if (!signInMobile.isNullOrBlank()) return signInMobile
        return ownerMobile.takeIf { role == "OWNER" && !it.isNullOrBlank() }
    }
}
