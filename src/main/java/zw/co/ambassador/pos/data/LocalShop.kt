package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * createdAt is required here, unlike LocalProduct, where timestamps default to null.
 */
data class LocalShop(
    val id: String,
    val ownerId: String,
    val name: String,
    val status: String,
    val createdAt: Instant
)
