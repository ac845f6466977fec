/*
 * Defines a Room table of cash movements, each tied to a cashier session, shop, user and device,
 * with a per-device sequence number; new rows start with sync state "PENDING".
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * Three properties are stored under other column names: sessionId as cashierSessionId, occurredAt
 * as createdAtEpochMilli, and syncState as status.
 */
@Entity(tableName = "cash_movements")
data class CashMovement(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "cashierSessionId") val sessionId: String,
    val ownerId: String,
    val shopId: String,
    val type: String,
    val amount: BigDecimal,
    val currency: String,
    val reason: String,
    val note: String?,
    @ColumnInfo(name = "createdAtEpochMilli") val occurredAt: Instant,
    val userId: String,
    val deviceId: String,
    val eventId: String,
    val deviceSequence: Long,
    val entitlementId: String? = null,
    val staffEntitlementId: String? = null,
    @ColumnInfo(name = "status") val syncState: String = "PENDING",
)
