package zw.co.ambassador.pos

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

@Suppress("LongMethod")
internal suspend fun MainViewModel.enrollPin(pin: String) {
    // A String cannot be wiped, so the PIN is copied into a char array that the finally block
    // clears.
    val pinChars = pin.toCharArray()
    try {
        val context = checkNotNull(app.database.dao().context(checkNotNull(app.session.userId)))
        val device = checkNotNull(enrollmentDevice)
        withContext(Dispatchers.Default) { EnrollPinAction(this@enrollPin, pinChars, context, device).run() }
        // Mirror the PIN to the server. If the server does not register it, the local
        // enrollment still stands and only a warning is logged.
        if (!app.onboarding.registerPin(pinChars)) {
            Log.w("AmbassadorPOS", "PIN not registered with the server; sign-in on other devices needs the backend PIN contract")
        }
        mutable.update { it.copy(stage = "LOADING", message = "Device secured") }
        refresh()
    } catch (error: Throwable) {
        // A missing session user, context or device ends up here too; an exception with no message
        // shows "Recovery required".
        mutable.update { it.copy(message = Presentation.merchantMessage(error.message ?: "Recovery required").orEmpty()) }
    } finally {
        // Runs even on failure, so the PIN characters are cleared on every path.
        pinChars.fill('\u0000')
    }
}
