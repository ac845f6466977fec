/*
 * Enrolls the given PIN characters with the security layer, tied to the context's user and owner
 * ids and to the device and its installation id.
 */
package zw.co.ambassador.pos

import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.network.DeviceView

class EnrollPinAction(private val viewModel: MainViewModel, private val chars: CharArray, private val context: OperatingContext, private val device: DeviceView) {
    suspend fun run() { viewModel.app.security.enroll(chars, context.userId, context.ownerId, device.installationId, device) }
}
