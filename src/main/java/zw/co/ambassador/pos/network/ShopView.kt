package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/** Minimal shop projection. */
@JsonClass(generateAdapter = false)
data class ShopView(
    val id: String,
    val ownerId: String,
    val name: String,
    val status: String,
    val createdAt: String,
)
