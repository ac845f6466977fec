/*
 * Room entity for the report_cache table, keeping one report payload string per cacheKey.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * cacheKey is the primary key, so inserting a second row with the same key conflicts unless the
 * insert replaces it.
 */
@Entity(tableName = "report_cache")
data class ReportCache(
    @PrimaryKey val cacheKey: String,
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
