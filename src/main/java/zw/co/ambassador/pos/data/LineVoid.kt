/*
 * Room entity for a voided sale line, snapshotting product name, quantity, unit price and line
 * total together with the authorising user, device and time.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * The draftId and occurredAt properties are stored in the saleDraftId and createdAt columns.
 */
@Entity(tableName = "line_voids")
data class LineVoid(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "saleDraftId") val draftId: String,
    val shopId: String,
    val productId: String?,
    val productNameSnapshot: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val lineTotal: BigDecimal,
    val authorisedByUserId: String,
    val deviceId: String,
    @ColumnInfo(name = "createdAt") val occurredAt: Instant,
    val saleId: String? = null,
    val ownerId: String? = null,
)
