/*
 * Stores one row per user, keyed by userId, giving the owner, role and shop that user works in.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * activeShopId and deviceId are nullable, so a context can exist before any shop is chosen.
 */
@Entity(tableName = "operating_context")
data class OperatingContext(
    @PrimaryKey val userId: String,
    val ownerId: String,
    val role: String,
    val activeShopId: String?,
    val updatedAt: Instant,
    val deviceId: String? = null
)
