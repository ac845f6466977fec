package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import java.time.Instant
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.network.CustomerView
import zw.co.ambassador.pos.network.ProductView

/** Maps the network views onto the local row entities. */
fun ProductView.local(): LocalProduct = LocalProduct(
    id = id,
    shopId = shopId,
    name = name,
    sellingPrice = BigDecimal(sellingPrice),
    costPrice = BigDecimal(costPrice),
    barcode = barcode,
    sku = sku,
    status = status,
    version = version,
    createdAt = createdAt?.let(Instant::parse),
    updatedAt = updatedAt?.let(Instant::parse),
    copiedFromEntityId = provenance?.copiedFromEntityId,
    copiedFromShopId = provenance?.copiedFromShopId,
    copiedAt = provenance?.copiedAt?.let(Instant::parse),
    copiedByUserId = provenance?.copiedByUserId,
    copyOperationId = provenance?.copyOperationId,
)

/**
 * Unlike the product mapping, createdAt and updatedAt are required here: Instant.parse throws
 * DateTimeParseException on text that is not an ISO-8601 instant, failing the whole mapping.
 * Absent provenance leaves all five copy fields null; copiedAt is parsed only when present.
 */
fun CustomerView.local(): LocalCustomer = LocalCustomer(
    id = id,
    shopId = shopId,
    name = name,
    mobileNumber = mobileNumber,
    email = email,
    notes = notes,
    status = status,
    version = version,
    createdAt = Instant.parse(createdAt),
    updatedAt = Instant.parse(updatedAt),
    copiedFromEntityId = provenance?.copiedFromEntityId,
    copiedFromShopId = provenance?.copiedFromShopId,
    copiedAt = provenance?.copiedAt?.let(Instant::parse),
    copiedByUserId = provenance?.copiedByUserId,
    copyOperationId = provenance?.copyOperationId,
)
