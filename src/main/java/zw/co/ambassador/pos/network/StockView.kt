/*
 * Maps a product id to its quantity, with both held as strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StockView(
    val productId: String,
    val quantity: String
)
