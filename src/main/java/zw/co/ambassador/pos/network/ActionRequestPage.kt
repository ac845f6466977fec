package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/** Paged list of action requests, with the count of unresolved ones in [unresolvedCount]. */
@JsonClass(generateAdapter = false)
data class ActionRequestPage(
    val items: List<ActionRequestView>,
    val page: Int,
    val size: Int,
    val total: Long,
    val unresolvedCount: Long,
)
