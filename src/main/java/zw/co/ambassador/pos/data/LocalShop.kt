/*
 * Describes a shop row in the shops table, linked to its owner through ownerId.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * createdAt is stored under the column name createdAtEpochMilli, so raw queries must use that
 * name.
 */
@Entity(tableName = "shops")
data class LocalShop(
    @PrimaryKey val id: String,
    val ownerId: String,
    val name: String,
    val status: String,
    @ColumnInfo(name = "createdAtEpochMilli") val createdAt: Instant
)
