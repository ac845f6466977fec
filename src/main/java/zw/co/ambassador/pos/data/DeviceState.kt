package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * Only registeredDeviceId may be null; nothing here checks nextSequence's range.
 */
data class DeviceState(
    val installationId: String,
    val registeredDeviceId: String?,
    val nextSequence: Long,
    val updatedAt: Instant
)
