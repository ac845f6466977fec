/*
 * Moshi-mapped page of MovementView items, together with a nextCursor string that may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MovementPage(
    val movements: List<MovementView>,
    val nextCursor: String?,
)
