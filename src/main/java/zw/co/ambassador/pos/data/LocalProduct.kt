package zw.co.ambassador.pos.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Generated equals compares prices with BigDecimal.equals, so 5.0 and 5.00 differ; copy fields
 * default to null.
 */
data class LocalProduct(
    val id: String,
    val shopId: String,
    val name: String,
    val sellingPrice: BigDecimal,
    val costPrice: BigDecimal,
    val barcode: String?,
    val sku: String?,
    val status: String,
    val version: Long,
    val createdAt: Instant? = null,
    val updatedAt: Instant? = null,
    val copiedFromEntityId: String? = null,
    val copiedFromShopId: String? = null,
    val copiedAt: Instant? = null,
    val copiedByUserId: String? = null,
    val copyOperationId: String? = null
)
