/*
 * Defines the Room row for a product in the products table. Each product is keyed by id and tied
 * to a shop and an owner. The copy-tracking fields default to null, so a product created directly
 * needs no copy details.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * Room can store the BigDecimal prices and Instant timestamps only through type converters
 * registered on the database.
 */
@Entity(tableName = "products")
data class LocalProduct(
    @PrimaryKey val id: String,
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
    val copyOperationId: String? = null,
    // Products belong to the owner of the shop they were created in.
    val ownerId: String,
)
