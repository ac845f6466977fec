package zw.co.ambassador.pos.domain

import zw.co.ambassador.pos.data.AmbassadorDao
import zw.co.ambassador.pos.security.DeviceSecurityRepository
import zw.co.ambassador.pos.security.UnlockResult

/**
 * Verifies a freshly typed PIN (online when a mobile number is given) and
 * resolves the role of the user it belongs to.
 */
class VoidAuthoriser(
    private val security: DeviceSecurityRepository,
    private val dao: AmbassadorDao,
) {
    /**
     * With no mobile number the PIN is checked only on the device. Otherwise it is checked online.
     */
    suspend fun verify(pin: CharArray, mobile: String?): VoidVerification = when (
        val unlock = if (mobile == null) {
            security.unlock(pin)
        } else {
            security.unlockOnline(pin, mobile)
        }
    ) {
        UnlockResult.Incorrect -> VoidVerification.Incorrect
        UnlockResult.RecoveryRequired -> VoidVerification.RecoveryRequired
        is UnlockResult.Locked -> VoidVerification.Locked(unlock.until)
        is UnlockResult.Ready -> {
            val userId = unlock.credential.userId
            // Role is null when the user has no context row. Verified is still returned, so
            // callers must check the role.
            VoidVerification.Verified(userId, dao.context(userId)?.role)
        }
    }
}
