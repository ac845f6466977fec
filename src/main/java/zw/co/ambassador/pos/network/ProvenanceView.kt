package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * The recorded source of a product that was copied from another
 * shop's catalog. [copiedFromEntityId] is the source product id,
 * [copiedFromShopId] the source shop.
 */
@JsonClass(generateAdapter = false)
data class ProvenanceView(
    val copiedFromEntityId: String?,
    val copiedFromShopId: String?,
    val copiedAt: String?,
    val copiedByUserId: String?,
    val copyOperationId: String?,
)
