/*
 * Product JSON body with prices as strings; barcode, sku and status default to null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProductRequest(
    val name: String,
    val sellingPrice: String,
    val costPrice: String,
    val barcode: String? = null,
    val sku: String? = null,
    val status: String? = null,
)
