package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/** A product in a shop's catalog. */
@JsonClass(generateAdapter = false)
data class ProductView(
    val id: String,
    val shopId: String,
    val name: String,
    val sellingPrice: String,
    val costPrice: String,
    val barcode: String?,
    val sku: String?,
    val status: String,
    val version: Long,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    /**
     * Copy provenance, set when the product was copied from another
     * shop's catalog; null otherwise.
     */
    val provenance: ProvenanceView? = null,
)
