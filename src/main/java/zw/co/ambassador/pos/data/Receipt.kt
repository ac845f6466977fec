/*
 * Room entity for the receipts table, one row per receipt, linked to its sale through saleId.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Room cannot store Instant by itself, so issuedAt, kept in column issuedAtEpochMilli, needs a
 * registered type converter.
 */
@Entity(tableName = "receipts")
data class Receipt(
    @PrimaryKey val id: String,
    val saleId: String,
    val shopName: String,
    val receiptNumber: String,
    @ColumnInfo(name = "issuedAtEpochMilli") val issuedAt: Instant,
    val body: String,
    val shopId: String,
    val ownerId: String? = null,
)
