package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * An owner as returned by the server: id, display name, primary mobile,
 * lifecycle status and creation time.
 */
@JsonClass(generateAdapter = false)
data class OwnerView(
    val id: String,
    val displayName: String,
    val primaryMobile: String,
    val status: String,
    val createdAt: String,
)
