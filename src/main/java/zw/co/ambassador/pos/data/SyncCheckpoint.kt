package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * Pairs a scope with a Long cursor; no range is enforced here.
 */
data class SyncCheckpoint(
    val scope: String,
    val nextCursor: Long,
    val updatedAt: Instant,
)
