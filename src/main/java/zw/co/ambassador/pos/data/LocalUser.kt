/*
 * Holds one user row in the users table, keyed by id.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * status is free text, with no enum restricting its values.
 */
@Entity(tableName = "users")
data class LocalUser(
    @PrimaryKey val id: String,
    val mobileNumber: String,
    val status: String,
    val createdAt: Instant
)
