/*
 * Room entity for one row of the owners table, tied to a user through userId, with status and
 * creation time.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

@Entity(tableName = "owners")
data class LocalOwner(
    @PrimaryKey val id: String,
    val userId: String,
    val displayName: String,
    val primaryMobile: String,
    val status: String,
    val createdAt: Instant,
)
