/*
 * Defines the Room row for one cashier's till session in the cashier_sessions table. Opening data
 * is required. Close-time cash figures, variance details and close event fields stay null until
 * they are set, and syncState starts as PENDING.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * Two properties are stored under other column names: userId as cashierId and openedAt as
 * openedAtEpochMilli. SQL queries must use the column names.
 */
@Entity(tableName = "cashier_sessions")
data class CashierSession(
    @PrimaryKey val id: String,
    val ownerId: String,
    val shopId: String,
    @ColumnInfo(name = "cashierId") val userId: String,
    val deviceId: String,
    val currency: String,
    val openingFloat: BigDecimal,
    @ColumnInfo(name = "openedAtEpochMilli") val openedAt: Instant,
    val status: String,
    val expectedCashAtClose: BigDecimal? = null,
    val actualCash: BigDecimal? = null,
    val variance: BigDecimal? = null,
    val varianceReason: String? = null,
    val varianceNote: String? = null,
    val cashUpId: String? = null,
    val closedAt: Instant? = null,
    val openEventId: String,
    val openDeviceSequence: Long,
    val closeEventId: String? = null,
    val closeDeviceSequence: Long? = null,
    val entitlementId: String? = null,
    val staffEntitlementId: String? = null,
    val syncState: String = "PENDING",
)
