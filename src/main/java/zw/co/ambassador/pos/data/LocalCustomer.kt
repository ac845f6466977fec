package zw.co.ambassador.pos.data

import java.time.Instant

/** A shop's contact. */
data class LocalCustomer(
    val id: String,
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
)
