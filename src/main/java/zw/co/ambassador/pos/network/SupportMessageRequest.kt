package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * The merchant's message to a support conversation, already trimmed by the caller.
 */
@JsonClass(generateAdapter = false)
data class SupportMessageRequest(
    val body: String,
)
