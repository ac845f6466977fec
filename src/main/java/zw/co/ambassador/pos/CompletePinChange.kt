/*
 * Finishes a PIN change: the security layer checks the new PIN off the main thread and a rejection
 * sends the user to recovery; otherwise the PIN is registered with the server and the state
 * reloads.
 */
package zw.co.ambassador.pos

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class CompletePinChange(private val viewModel: MainViewModel, private val pin: String) {
    suspend fun run() {
        val chars = pin.toCharArray()
        try {
            val valid = withContext(Dispatchers.Default) { viewModel.app.security.completePinChange(chars) }
            if (!valid) { viewModel.mutable.update { it.copy(stage = "RECOVERY_REQUIRED") }; return }
            // A failed server registration is only logged, and the flow still continues.
            if (!viewModel.app.onboarding.registerPin(chars)) Log.w("AmbassadorPOS", "Changed PIN not registered with the server")
            viewModel.mutable.update { it.copy(stage = "LOADING", message = "PIN changed") }
            viewModel.refresh()
        } finally { chars.fill('\u0000') }
    }
}
