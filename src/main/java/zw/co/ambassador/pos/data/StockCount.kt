/*
 * Room row for one counted product in a shop, kept with the user, device and per-device sequence
 * number that recorded it.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * syncState is stored in the column named status and starts as PENDING.
 */
@Entity(tableName = "stock_counts")
data class StockCount(
    @PrimaryKey val id: String,
    val shopId: String,
    val productId: String,
    val systemQuantityAtCount: BigDecimal,
    val countedQuantity: BigDecimal,
    val variance: BigDecimal,
    val occurredAt: Instant,
    val userId: String,
    val deviceId: String,
    val deviceSequence: Long,
    val note: String?,
    val correctionMovementId: String?,
    @ColumnInfo(name = "status") val syncState: String = "PENDING",
    val ownerId: String? = null,
)
