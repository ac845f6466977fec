/*
 * Enrolls this device with a PIN for the signed-in user by looking up that user's stored context
 * and the pending enrollment device, then passing the PIN's characters, both ids and the device to
 * the security layer.
 */
package zw.co.ambassador.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.enrollWithSignInPin(pin: String) {
    val chars = pin.toCharArray()
    // Fails with IllegalArgumentException if there is no session user, or NullPointerException if
    // no context row exists.
    val context = app.database.dao().context(requireNotNull(app.session.userId))!!
    val device = requireNotNull(enrollmentDevice)
    // Enrolls this device off the main thread.
    withContext(Dispatchers.Default) {
        app.security.enroll(chars, context.userId, context.ownerId, device.installationId, device)
    }
}
