package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/** A shop's contact. */
@Entity(tableName = "customers")
data class LocalCustomer(
    @PrimaryKey val id: String,
    val shopId: String,
    val name: String,
    val mobileNumber: String,
    val email: String?,
    val notes: String?,
    val status: String,
    val version: Long,
    val createdAt: Instant,
    val updatedAt: Instant,
    // Copy provenance: set when this entity was copied from another shop's
    // entity; null otherwise.
    val copiedFromEntityId: String? = null,
    val copiedFromShopId: String? = null,
    val copiedAt: Instant? = null,
    val copiedByUserId: String? = null,
    val copyOperationId: String? = null,
    // Customers belong to the owner of the shop they were created in.
    val ownerId: String,
)
