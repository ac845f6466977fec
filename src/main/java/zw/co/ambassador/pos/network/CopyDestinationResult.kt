/*
 * Moshi JSON outcome of a copy to one destination shop; entity id and conflict code may be null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CopyDestinationResult(
    val destinationShopId: String,
    val destinationEntityId: String?,
    val status: String,
    val conflictCode: String?,
)
