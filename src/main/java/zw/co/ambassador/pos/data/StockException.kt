/*
 * Room row for a stock exception raised on a product in a shop, with nullable fields that record
 * who acknowledged or resolved it and when.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * detectedAt is stored in the column occurredAt, so queries must use that name; a new exception
 * needs only the non-null fields.
 */
@Entity(tableName = "stock_exceptions")
data class StockException(
    @PrimaryKey val id: String,
    val ownerId: String,
    val shopId: String,
    val productId: String,
    val type: String,
    val status: String,
    @ColumnInfo(name = "occurredAt") val detectedAt: Instant,
    val resultingQuantity: BigDecimal,
    val triggerEventId: String,
    val updatedAt: Instant,
    val acknowledgedAt: Instant? = null,
    val acknowledgedBy: String? = null,
    val resolvedAt: Instant? = null,
    val resolvedBy: String? = null,
    val resolutionMovementId: String? = null,
    val resolutionNote: String? = null,
    // A later exception that corrects this one names it here.
    val correctedStockExceptionId: String? = null,
)
