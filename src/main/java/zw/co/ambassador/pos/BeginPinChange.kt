package zw.co.ambassador.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import zw.co.ambassador.pos.security.RefreshResult

class BeginPinChange(private val viewModel: MainViewModel, private val pin: String) {
    suspend fun run() {
        val chars = pin.toCharArray()
        // The PIN copy is wiped whether or not the check succeeds
        val valid = try { withContext(Dispatchers.Default) { viewModel.app.security.authorizePinChange(chars) } } finally { chars.fill('\u0000') }
        // A wrong PIN returns before busy is set, so the screen never shows a spinner for a local
        // check.
        if (!valid) { viewModel.mutable.update { it.copy(message = "Incorrect PIN") }; return }
        viewModel.mutable.update { it.copy(busy = true, message = "") }
        // The new-PIN screen opens only after a successful refresh, with an empty keypad. Offline
        // keeps the current screen with an error, and any other result goes to recovery.
        when (viewModel.app.security.refresh()) {
            RefreshResult.UPDATED -> viewModel.mutable.update { it.copy(stage = "PIN_CHANGE_NEW", busy = false, signIn = PinEntry()) }
            RefreshResult.NETWORK_UNAVAILABLE -> viewModel.mutable.update { it.copy(busy = false, message = "An Internet connection is required to change your PIN") }
            else -> viewModel.mutable.update { it.copy(stage = "RECOVERY_REQUIRED", busy = false) }
        }
    }
}
