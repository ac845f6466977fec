package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Only registeredDeviceId may be null; nothing here checks nextSequence's range.
 */
@Entity(tableName = "device_state")
data class DeviceState(
    @PrimaryKey val installationId: String,
    val registeredDeviceId: String?,
    val nextSequence: Long,
    val updatedAt: Instant,
    // Set when the backend confirms this installation's device; only such devices count as paired.
    @ColumnInfo(name = "pairedAtEpochMilli") val pairedAt: Instant? = null,
)
