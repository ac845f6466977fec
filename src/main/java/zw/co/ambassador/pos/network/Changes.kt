/*
 * Moshi JSON batch of Change records, paired with a nextCursor value.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class Changes(
    val changes: List<Change>,
    val nextCursor: Long,
)
