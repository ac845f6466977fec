package zw.co.ambassador.pos.data

import androidx.room.Entity
import java.time.Instant

/**
 * The same idempotencyKey may recur across entity types, but only once per type.
 */
@Entity(
    primaryKeys = ["entityType", "idempotencyKey"],
)
data class CopyAttempt(
    val idempotencyKey: String,
    val entityType: String,
    val sourceEntityId: String,
    val sourceShopId: String,
    val destinationShopIds: String,
    val createdAt: Instant,
)
