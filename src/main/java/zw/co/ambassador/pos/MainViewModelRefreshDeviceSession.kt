/*
 * Refreshes the device session and reacts to only two results, locking security and moving the UI
 * stage to recovery.
 */
package zw.co.ambassador.pos

import kotlinx.coroutines.flow.update
import zw.co.ambassador.pos.security.RefreshResult

// A revoked device or an invalid device session locks the app and requires recovery.
internal suspend fun MainViewModel.refreshDeviceSession() {
    // Every other refresh result leaves the security and stage state unchanged.
    when (app.security.refresh()) {
        RefreshResult.DEVICE_REVOKED, RefreshResult.DEVICE_SESSION_INVALID -> {
            // The lock is taken before the stage becomes RECOVERY_REQUIRED.
            app.security.lock()
            // update applies the copy to the current state, so every field except the stage keeps
            // its value.
            mutable.update { it.copy(stage = "RECOVERY_REQUIRED") }
        }
        else -> Unit
    }
}
