package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * Owner profile with its own id, linked to a separate userId.
 */
data class LocalOwner(
    val id: String,
    val userId: String,
    val displayName: String,
    val primaryMobile: String,
    val status: String,
    val createdAt: Instant,
)
