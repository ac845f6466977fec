package zw.co.ambassador.pos.security

import java.time.Instant

/**
 * Pure helpers for forgotten-PIN recovery stages. Recovery keeps its stage until it is
 * cancelled (back to PIN) or verification succeeds (on to RECOVERY_PIN_CREATE).
 */
object AuthRecoveryState {
    fun stage(step: RecoveryStep): String = when (step) {
        RecoveryStep.MOBILE -> "RECOVERY_MOBILE"
        RecoveryStep.OTP -> "RECOVERY_OTP"
        RecoveryStep.PIN -> "RECOVERY_PIN_CREATE"
    }

    /**
     * Must cover every value stage() returns, or lockEmission would replace a recovery stage with
     * PIN.
     */
    fun owns(stage: String): Boolean = stage in setOf(
        "RECOVERY_MOBILE",
        "RECOVERY_OTP",
        "RECOVERY_PIN_CREATE",
    )

    fun otpRequested(): String = stage(RecoveryStep.OTP)

    /**
     * A failed check stays on OTP rather than going back to MOBILE, so the code can be re-entered.
     */
    fun verificationFailed(): String = stage(RecoveryStep.OTP)

    fun verificationSucceeded(): String = stage(RecoveryStep.PIN)

    /**
     * Cancelling leaves recovery entirely, returning to PIN entry rather than MOBILE.
     */
    fun cancelled(): String = "PIN"

    /**
     * True for recovery stages and for the other authentication stages
     * (LOGIN, PIN, OTP, PIN_CREATE, RECOVERY_REQUIRED).
     */
    fun authenticationOwns(stage: String): Boolean = owns(stage) || stage in setOf(
        "LOGIN",
        "PIN",
        "OTP",
        "PIN_CREATE",
        "RECOVERY_REQUIRED",
    )

    /**
     * Keeps the current stage while authentication owns it; otherwise takes the proposed one.
     */
    fun observerEmission(currentStage: String, proposedStage: String): String =
        if (authenticationOwns(currentStage)) currentStage else proposedStage

    /**
     * If recovery currently owns authentication, keeps that stage instead of emitting PIN.
     */
    fun lockEmission(currentStage: String): String =
        if (owns(currentStage)) currentStage else "PIN"

    /**
     * Restores the stored recovery step. An unknown step falls back to MOBILE, and an OTP
     * step without a challenge or with a missing, malformed or elapsed expiry also falls
     * back to MOBILE.
     */
    fun restored(recovery: SecureSessionStore.Recovery, now: Instant = Instant.now()): RecoveryStep {
        // valueOf throws on an unrecognised stored name, which restarts recovery at MOBILE.
        val step = runCatching { RecoveryStep.valueOf(recovery.step) }.getOrDefault(RecoveryStep.MOBILE)
        return when (step) {
            RecoveryStep.OTP -> {
                val expires = runCatching { Instant.parse(recovery.expiresAt) }.getOrNull()
                // isAfter is strict, so an expiry equal to now counts as elapsed.
                if (recovery.challengeId == null || expires == null || !expires.isAfter(now)) {
                    RecoveryStep.MOBILE
                } else {
                    RecoveryStep.OTP
                }
            }
            else -> step
        }
    }
}
