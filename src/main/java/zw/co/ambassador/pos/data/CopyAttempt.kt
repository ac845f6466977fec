/*
 * Room row that logs a copy of an entity from one shop to others, with all destination shop IDs
 * held in one text column.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.time.Instant

/**
 * Because of the composite key, an idempotency key can appear once per type.
 */
@Entity(
    tableName = "copy_attempts",
    primaryKeys = ["type", "idempotencyKey"],
)
data class CopyAttempt(
    val idempotencyKey: String,
    @ColumnInfo(name = "type") val entityType: String,
    @ColumnInfo(name = "sourceId") val sourceEntityId: String,
    val sourceShopId: String,
    val destinationShopIds: String,
    val createdAt: Instant,
    val ownerId: String? = null,
)
