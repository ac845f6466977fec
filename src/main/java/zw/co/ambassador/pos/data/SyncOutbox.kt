/*
 * Defines one row of the Room table "outbox". Each row is a queued event for sync, holding its
 * payload, sequence, status and retry bookkeeping, and it is keyed by eventId.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Four properties are stored under other column names, for example eventId in column id, so
 * queries must use the column names. Both entitlement ids default to null.
 */
@Entity(tableName = "outbox")
data class SyncOutbox(
    @PrimaryKey @ColumnInfo(name = "id") val eventId: String,
    val deviceId: String,
    val aggregateId: String,
    val ownerId: String,
    val shopId: String,
    val eventType: String,
    val payload: String,
    val sequence: Long,
    val status: String,
    val attemptCount: Int,
    @ColumnInfo(name = "createdAtEpochMilli") val createdAt: Instant,
    val occurredAt: Instant,
    @ColumnInfo(name = "lastAttemptAtEpochMilli") val lastAttemptAt: Instant?,
    @ColumnInfo(name = "errorMessage") val lastError: String?,
    val entitlementId: String? = null,
    val staffEntitlementId: String? = null,
)
