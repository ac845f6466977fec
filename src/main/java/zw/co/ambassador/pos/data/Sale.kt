/*
 * Room entity for the sales table, holding one sale's money totals as BigDecimal; SaleBundle
 * attaches items, payments, receipt and voids to it through id.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * total and occurredAt are stored as totalAmount and completedAtEpochMilli, so raw SQL must use
 * those column names.
 */
@Entity(tableName = "sales")
data class Sale(
    @PrimaryKey val id: String,
    val shopId: String,
    val status: String,
    val subtotal: BigDecimal,
    val discountTotal: BigDecimal,
    @ColumnInfo(name = "totalAmount") val total: BigDecimal,
    val createdByUserId: String,
    val deviceId: String,
    @ColumnInfo(name = "completedAtEpochMilli") val occurredAt: Instant,
    val cashierSessionId: String? = null,
    val customerId: String? = null,
    val note: String? = null,
    val paymentMethod: String? = null,
    val errorMessage: String? = null,
    val ownerId: String? = null,
)
