/*
 * Defines the Room row for the inventory_movements table, with one stock change per product and
 * shop, plus its source reference, recorder and sync details. Several properties map to
 * differently named columns, so SQL must use deltaLitres, quantityLitres and the EpochMilli names.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * A movement built without syncState is stored as ACKNOWLEDGED, and each later field defaults to
 * null.
 */
@Entity(tableName = "inventory_movements")
data class InventoryMovement(
    @PrimaryKey val id: String,
    val shopId: String,
    val productId: String,
    val movementType: String,
    @ColumnInfo(name = "deltaLitres") val quantity: BigDecimal,
    val referenceType: String,
    val referenceId: String,
    @ColumnInfo(name = "occurredAtEpochMilli") val occurredAt: Instant,
    val recordedBy: String,
    val deviceId: String?,
    val reference: String? = null,
    val note: String? = null,
    val reason: String? = null,
    @ColumnInfo(name = "quantityLitres") val resultingQuantity: BigDecimal? = null,
    @ColumnInfo(name = "receivedAtEpochMilli") val receivedAt: Instant? = null,
    val syncState: String = "ACKNOWLEDGED",
    // The sale a SALE movement belongs to, so a rejected sale can take its movements back.
    val saleId: String? = null,
    val ownerId: String? = null,
    val remoteEventId: String? = null,
    val synchronizationSequence: Long? = null,
)
