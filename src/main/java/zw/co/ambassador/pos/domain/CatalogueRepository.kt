/*
 * Keeps local product, customer and stock rows in step with the server for one shop. Each
 * network-facing method runs its calls inside online, which refreshes the device session first.
 * The returned views are then written into the local database through the two mapping functions,
 * and every row is tagged with the owner of its shop. Copy requests go through copy, which stores
 * an idempotency key for each entity and destination set before calling the server. The shop row
 * must already exist locally, because ownerOf throws when it is missing.
 */
package zw.co.ambassador.pos.domain

import androidx.room.withTransaction
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import retrofit2.HttpException
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.CopyAttempt
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.CopyRequest
import zw.co.ambassador.pos.network.CopyResult
import zw.co.ambassador.pos.network.CustomerRequest
import zw.co.ambassador.pos.network.CustomerView
import zw.co.ambassador.pos.network.ProductRequest
import zw.co.ambassador.pos.network.ProductView
import zw.co.ambassador.pos.network.StockRequest
import zw.co.ambassador.pos.security.RefreshResult

/** Maps the network views onto the local row entities. */
fun ProductView.local(ownerId: String): LocalProduct = LocalProduct(
    ownerId = ownerId,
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
 * Unlike the product mapping, createdAt and updatedAt are required here, and Instant.parse throws
 * on a malformed timestamp; the provenance fields stay null when the view has none.
 */
fun CustomerView.local(ownerId: String): LocalCustomer = LocalCustomer(
    ownerId = ownerId,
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

/**
 * The default refreshSession does no work and returns UPDATED, so with it online never converts an
 * auth error into SessionInvalid.
 */
class CatalogueRepository(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    private val refreshSession: suspend () -> RefreshResult = { RefreshResult.UPDATED },
) {
    // Refreshes the session first; an auth error after a failed refresh is reported as an invalid session.
    private suspend fun <T> online(block: suspend () -> T): T {
        // The refresh runs once before the block whatever happens next, and its result only
        // matters if the block then fails with an HttpException.
        val result = refreshSession()
        return try { block() } catch (e: HttpException) {
            // Only a 401 or 403 paired with DEVICE_SESSION_INVALID or DEVICE_REVOKED becomes
            // SessionInvalid; for example, a 403 after UPDATED is rethrown unchanged, as is any
            // 500.
            if ((e.code() == 401 || e.code() == 403) &&
                (result == RefreshResult.DEVICE_SESSION_INVALID || result == RefreshResult.DEVICE_REVOKED))
                throw OnlineFailure.SessionInvalid(result, e)
            throw e
        }
    }

    private val dao = db.dao()

    // Products and customers belong to the owner of the shop they are read from.
    private suspend fun ownerOf(shopId: String) = checkNotNull(dao.shop(shopId)) { "Unknown shop" }.ownerId

    // Both lists are fetched before any write, and all puts share one transaction, so a network
    // failure leaves local rows untouched and a failed write rolls back the whole batch; rows
    // missing from the response are not deleted.
    suspend fun refresh(shopId: String, deviceId: String) = online {
        val products = api.products(shopId, deviceId)
        val customers = api.customers(shopId, deviceId)
        val ownerId = ownerOf(shopId)
        db.withTransaction {
            products.forEach { dao.putProduct(it.local(ownerId)) }
            customers.forEach { dao.putCustomer(it.local(ownerId)) }
        }
    }

    suspend fun createCustomer(
        shopId: String,
        deviceId: String,
        request: CustomerRequest,
    ): CustomerView = online {
        val createdRemotely = api.createCustomer(shopId, deviceId, request)
        // The remote customer already exists if ownerOf or the local write throws, and the view is
        // returned only after it has been cached.
        dao.putCustomer(createdRemotely.local(ownerOf(shopId)))
        createdRemotely
    }

    suspend fun createProduct(
        shopId: String,
        deviceId: String,
        request: ProductRequest,
    ): ProductView = online {
        val createdRemotely = api.createProduct(shopId, deviceId, request)
        dao.putProduct(createdRemotely.local(ownerOf(shopId)))
        createdRemotely
    }

    suspend fun addOpeningStock(
        shopId: String,
        productId: String,
        deviceId: String,
        quantity: BigDecimal,
        userId: String,
    ): Unit = online {
        // The same instant is sent to the server and stored as occurredAt on the local movement.
        val occurredAt = Instant.now()
        val stock = api.openingStock(
            shopId,
            productId,
            deviceId,
            StockRequest(quantity.toPlainString(), occurredAt.toString(), deviceId),
        )
        // The id depends only on shop and product, so every call for the same pair yields the same
        // movement id; the stored quantity is the stock figure the server returns, not the
        // requested quantity.
        dao.putMovement(
            InventoryMovement(
                id = "cloud-stock-$shopId-$productId",
                shopId = shopId,
                productId = productId,
                movementType = "CLOUD_PROJECTION",
                quantity = BigDecimal(stock.quantity),
                referenceType = "CLOUD_PROJECTION",
                referenceId = productId,
                occurredAt = occurredAt,
                recordedBy = userId,
                deviceId = deviceId,
            ),
        )
    }

    suspend fun updateCustomer(
        shopId: String,
        id: String,
        deviceId: String,
        request: CustomerRequest,
    ): CustomerView = online {
        val updated = api.updateCustomer(shopId, id, deviceId, request)
        dao.putCustomer(updated.local(ownerOf(shopId)))
        updated
    }

    suspend fun updateProduct(
        shopId: String,
        id: String,
        deviceId: String,
        request: ProductRequest,
    ): ProductView = online {
        // As with customers, the local row is overwritten with the server's view, including its
        // version, rather than with the request.
        val updated = api.updateProduct(shopId, id, deviceId, request)
        dao.putProduct(updated.local(ownerOf(shopId)))
        updated
    }

    suspend fun copyProduct(
        ownerId: String,
        source: LocalProduct,
        destinations: List<String>,
    ) = copy("PRODUCT", source.id, source.shopId, destinations) {
        // The lambda receives the CopyRequest built by copy, which carries the sorted destinations
        // and the idempotency key.
        api.copyProduct(ownerId, source.id, it)
    }

    suspend fun copyCustomer(
        ownerId: String,
        source: LocalCustomer,
        destinations: List<String>,
    ) = copy("CUSTOMER", source.id, source.shopId, destinations) {
        api.copyCustomer(ownerId, source.id, it)
    }

    private suspend fun copy(
        type: String,
        sourceId: String,
        sourceShopId: String,
        destinations: List<String>,
        call: suspend (CopyRequest) -> CopyResult,
    ): CopyResult {
        // Deduplicating and sorting makes the joined string canonical; for example, b,a,b and a,b
        // both give "a,b" and so match the same stored attempt.
        val requested = destinations.distinct().sorted()
        // Throws IllegalArgumentException when no destination is given or when the source shop is
        // one of the destinations.
        require(requested.isNotEmpty() && sourceShopId !in requested)
        val ids = requested.joinToString(",")
        // Reuse the stored idempotency key only when the same destinations are requested again.
        // A new attempt replaces the stored one, so a retry of it finds its own key.
        val attempt = dao.copyAttempt(type, sourceId)?.takeIf { it.destinationShopIds == ids }
            ?: CopyAttempt(UUID.randomUUID().toString(), type, sourceId, sourceShopId, ids, Instant.now())
                .also { dao.clearCopyAttempt(type, sourceId); dao.putCopyAttempt(it) }
        // Only the server call runs inside online, and the attempt is saved before it, so the key
        // survives a failed call and a retry sends the same key.
        val result = online { call(CopyRequest(requested, attempt.idempotencyKey)) }
        // Throws IllegalStateException if the response carries a different key, source entity or
        // source shop, so a mismatched result never reaches the caller.
        check(
            result.idempotencyKey == attempt.idempotencyKey &&
                result.sourceEntityId == sourceId &&
                result.sourceShopId == sourceShopId,
        )
        return result
    }
}
