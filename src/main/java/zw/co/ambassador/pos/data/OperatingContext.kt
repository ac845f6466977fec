package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * activeShopId and deviceId are both nullable; only deviceId defaults to null.
 */
data class OperatingContext(
    val userId: String,
    val ownerId: String,
    val role: String,
    val activeShopId: String?,
    val updatedAt: Instant,
    val deviceId: String? = null
)
