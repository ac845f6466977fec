/*
 * Moshi-mapped request body for a physical stock count, sending the counted and expected current
 * quantities as strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AuthoritativeStockCountRequest(
    val operationId: String,
    val physicalQuantity: String,
    val expectedCurrentQuantity: String,
    val reason: String = "PHYSICAL_COUNT",
    val note: String? = null,
    val performedFrom: String = "ANDROID"
)
