package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * No checks here: shopIds, range and timezone are stored as given.
 */
data class ReportCache(
    val cacheKey: String,
    val ownerId: String,
    val shopIds: String,
    val range: String,
    val timezone: String,
    val generatedAt: Instant,
    val dataThrough: Instant,
    val isComplete: Boolean,
    val payload: String,
    val cachedAt: Instant,
)
