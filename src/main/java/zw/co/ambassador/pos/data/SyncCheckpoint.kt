/*
 * Room row holding the next sync cursor for each scope, keyed by scope.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

@Entity(tableName = "checkpoints")
data class SyncCheckpoint(
    @PrimaryKey val scope: String,
    val nextCursor: Long,
    val updatedAt: Instant,
    val ownerId: String? = null,
)
