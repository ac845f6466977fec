/*
 * Room data-access interface for a local store of owners, shops, products, customers, sales,
 * cashier sessions, cash and stock records, and a queue of events for a server. Stock is never
 * kept as a stored figure: every stock read sums deltaLitres over inventory_movements for one shop
 * and product, so inserting or deleting movements is what changes stock. Most product and customer
 * reads take a shop id and resolve that shop's ownerId in a subquery, so one shop sees its owner's
 * whole catalogue. Outbox rows move from PENDING through SENDING to SYNCED via pending(),
 * sending(), retry(), acknowledgeOutbox() and rejectOutbox(). Most clear methods come in an
 * owner-scoped form and a parameterless form that empties the whole table.
 */
package zw.co.ambassador.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation; suspend methods run once and return a snapshot, while Flow
 * methods emit again whenever a table they read changes.
 */
@Dao
interface AmbassadorDao {
    /**
     * Owners, shops, contexts, licences, payments, staff entitlements, stock exceptions and cash
     * movements are written again whenever the server's copy is read back, so those writes replace
     * the stored row. owner() has no order by, so with several rows it returns any one of them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putOwner(v: LocalOwner)
    @Query("select * from owners limit 1") suspend fun owner(): LocalOwner?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putShop(v: LocalShop)
    /**
     * With REPLACE, SQLite deletes any row holding the same primary key before inserting, so a
     * user or device row is overwritten whole rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putUser(v: LocalUser)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putDevice(v: DeviceState)

    /**
     * Returns null when no shop has this id; the parameterless overload below returns the
     * earliest-created shop instead.
     */
    @Query("select * from shops where id = :id") suspend fun shop(id: String): LocalShop?
    @Query("select * from shops order by createdAtEpochMilli limit 1") suspend fun shop(): LocalShop?
    @Query("select * from shops where ownerId = :owner order by createdAtEpochMilli") suspend fun shopsNow(owner: String): List<LocalShop>
    /**
     * Same query as shopsNow, but as a Flow that re-emits after any write to shops.
     */
    @Query("select * from shops where ownerId = :owner order by createdAtEpochMilli") fun shops(owner: String): Flow<List<LocalShop>>
    /**
     * Only devices with a pairing time count; with several paired rows the lowest installationId
     * wins, so the choice is stable between calls, unlike device(installation), which ignores
     * pairing.
     */
    @Query("select * from device_state where pairedAtEpochMilli is not null order by installationId limit 1") suspend fun device(): DeviceState?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putProduct(v: LocalProduct)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putCustomer(v: LocalCustomer)
    /**
     * IGNORE drops a movement whose primary key already exists, so inserting the same movement
     * twice adds its deltaLitres to stock only once.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun putMovement(v: InventoryMovement)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun putLineVoid(v: LineVoid)
    /**
     * ABORT makes a duplicate primary key throw SQLiteConstraintException, so sales, items,
     * payments, line voids, receipts and outbox events are never silently overwritten; callers
     * must handle the exception.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun putSale(v: Sale)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun putItem(v: SaleItem)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun putPayment(v: SalePayment)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putStockException(v: StockException)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun putOutbox(v: SyncOutbox)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putCheckpoint(v: SyncCheckpoint)

    /**
     * If no shop has the given id, the subquery yields null and ownerId = null is never true, so
     * this returns null and the shop-scoped list queries return empty lists.
     */
    @Query("select * from products where id = :id and ownerId = (select ownerId from shops where id = :shop)")
    suspend fun product(shop: String, id: String): LocalProduct?
    @Query("select * from products where ownerId = (select ownerId from shops where id = :shop) order by name limit 1")
    suspend fun product(shop: String): LocalProduct?
    @Query("select * from products order by name limit 1") suspend fun product(): LocalProduct?

    @Query("select * from products where ownerId = (select ownerId from shops where id = :shop) order by name") fun products(shop: String): Flow<List<LocalProduct>>
    /**
     * Snapshot form of products(shop), same owner scope and name order.
     */
    @Query("select * from products where ownerId = (select ownerId from shops where id = :shop) order by name") suspend fun productsNow(shop: String): List<LocalProduct>
    /**
     * The query is wrapped in % on both sides, so "oil" matches "Motor Oil" and, because SQLite
     * LIKE ignores ASCII case, "OIL 5L" too; an empty query matches every product, and % or _
     * typed by the user act as wildcards.
     */
    @Query("select * from products where ownerId = (select ownerId from shops where id = :shop) and name like '%' || :query || '%' order by name")
    fun search(shop: String, query: String): Flow<List<LocalProduct>>
    /**
     * Customers are scoped to the shop's owner the same way as products.
     */
    @Query("select * from customers where ownerId = (select ownerId from shops where id = :shop) order by name") fun customers(shop: String): Flow<List<LocalCustomer>>
    @Query("select * from customers where ownerId = (select ownerId from shops where id = :shop) order by name") suspend fun customersNow(shop: String): List<LocalCustomer>
    @Query("select * from customers where id = :id and ownerId = (select ownerId from shops where id = :shop)")
    suspend fun customer(shop: String, id: String): LocalCustomer?
    @Query("delete from out_of_stock_sales where catalogVersion <= 0") suspend fun clearSupersededStockProjections()
    /**
     * Removes rows of out_of_stock_sales whose id starts with "local-"; the hyphen is literal in
     * LIKE and only the trailing % is a wildcard.
     */
    @Query("delete from out_of_stock_sales where id like 'local-%'") suspend fun clearSupersededLocalOpeningStock()
    /**
     * Only CLOUD_PROJECTION movements for this shop and product are deleted, so stock drops or
     * rises by their summed delta while every other movement type remains.
     */
    @Query("delete from inventory_movements where movementType = 'CLOUD_PROJECTION' and shopId = :shop and productId = :product")
    suspend fun clearStockProjection(shop: String, product: String)

    /**
     * The shop test sits in the ON clause rather than WHERE, so the left join keeps products that
     * have no movements and coalesce turns their null sum into 0; for example, deltas of +100 and
     * -30 give 70, and a product with no rows gives 0. p.name is grouped so the rows can be
     * ordered by it.
     */
    @Query("""
        select p.id, coalesce(sum(m.deltaLitres), 0) as litres
        from products p left join inventory_movements m on m.shopId = :shop and m.productId = p.id
        where p.ownerId = (select ownerId from shops where id = :shop) group by p.id, p.name order by p.name""")
    fun stockLevels(shop: String): Flow<List<ProductStock>>

    /**
     * coalesce returns 0 instead of null when the product has no movements in this shop; stockNow
     * below is the one-shot form.
     */
    @Query("select coalesce(sum(deltaLitres), 0) from inventory_movements where shopId = :shop and productId = :product")
    fun stock(shop: String, product: String): Flow<BigDecimal>

    @Query("select coalesce(sum(deltaLitres), 0) from inventory_movements where shopId = :shop and productId = :product")
    suspend fun stockNow(shop: String, product: String): BigDecimal

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putContext(v: OperatingContext)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putCashierSession(v: CashierSession)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun putReceipt(v: Receipt)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putCopyAttempt(v: CopyAttempt)
    /**
     * An attempt is looked up by its type and source id together; clearCopyAttempt deletes by the
     * same pair.
     */
    @Query("select * from copy_attempts where type = :type and sourceId = :source") suspend fun copyAttempt(type: String, source: String): CopyAttempt?
    @Query("delete from copy_attempts where type = :type and sourceId = :source") suspend fun clearCopyAttempt(type: String, source: String)
    @Query("delete from copy_attempts where ownerId = :owner") suspend fun clearCopyAttempts(owner: String)
    @Query("select count(*) from sales") suspend fun saleCount(): Int
    @Query("select count(*) from receipts") suspend fun receiptCount(): Int
    /**
     * Counts movement rows, not litres, for one shop and product.
     */
    @Query("select count(*) from inventory_movements where shopId = :shop and productId = :product") suspend fun movementCount(shop: String, product: String): Int
    @Query("select * from operating_context where userId = :user") suspend fun context(user: String): OperatingContext?
    @Query("delete from operating_context where ownerId = :owner") suspend fun clearContexts(owner: String)
    @Query("delete from cashier_sessions where ownerId = :owner") suspend fun clearCashierSessions(owner: String)
    @Query("delete from receipts where ownerId = :owner") suspend fun clearReceipts(owner: String)

    /**
     * Newest session first; cashierSessions below emits the same list as a Flow.
     */
    @Query("select * from cashier_sessions where shopId = :shop order by openedAtEpochMilli desc")
    suspend fun cashierSessionsNow(shop: String): List<CashierSession>
    @Query("select * from cashier_sessions where shopId = :shop order by openedAtEpochMilli desc")
    fun cashierSessions(shop: String): Flow<List<CashierSession>>
    @Query("select * from cashier_sessions where id = :id") suspend fun cashierSession(id: String): CashierSession?
    @Query("select * from cashier_sessions where shopId = :shop and cashierId = :user and status = 'OPEN' order by openedAtEpochMilli desc limit 1")
    suspend fun currentSession(shop: String, user: String): CashierSession?
    @Query("select coalesce(sum(amount), 0) from cash_movements where cashierSessionId = :session and type = :type")
    suspend fun cashMovementTotal(session: String, type: String): BigDecimal
    /**
     * Movements come back in the order they were created.
     */
    @Query("select * from cash_movements where cashierSessionId = :session order by createdAtEpochMilli")
    suspend fun cashMovements(session: String): List<CashMovement>
    /**
     * Adds the whole totalAmount of CASH sales in the session that are SYNCED or
     * AWAITING_RECONCILIATION; FAILED and REJECTED sales are left out, so 10 synced plus 5
     * awaiting plus 7 rejected gives 15. Split payments in sale_payments are not consulted.
     */
    @Query("select coalesce(sum(totalAmount), 0) from sales where cashierSessionId = :session and paymentMethod = 'CASH' and status in ('SYNCED','AWAITING_RECONCILIATION')")
    suspend fun cashSales(session: String): BigDecimal
    /**
     * Uses the same status filter as cashSales but counts sales with any payment method.
     */
    @Query("select count(*) from sales where cashierSessionId = :session and status in ('SYNCED','AWAITING_RECONCILIATION')")
    suspend fun sessionSaleCount(session: String): Int
    @Query("select count(*) from cash_movements where cashierSessionId = :session")
    suspend fun cashMovementCount(session: String): Int
    /**
     * Counts OPEN sessions across every shop of the owner.
     */
    @Query("select count(*) from cashier_sessions where ownerId = :owner and status = 'OPEN'")
    suspend fun openCashierSessionCount(owner: String): Int
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putCashMovement(v: CashMovement)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putLicense(v: LicenseEntitlement)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putLicensePayment(v: LicensePayment)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putStaffEntitlement(v: StaffEntitlement)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putReportCache(v: ReportCache)
    /**
     * Returns null when nothing is cached under this key.
     */
    @Query("select * from report_cache where cacheKey = :key") suspend fun reportCache(key: String): ReportCache?
    @Query("select * from licenses order by expiresAt desc limit 1") suspend fun license(): LicenseEntitlement?
    @Query("select * from license_payments where ownerId = :owner order by recordedAt desc limit 1") suspend fun latestLicensePayment(owner: String): LicensePayment?
    @Query("select * from staff_entitlements where ownerId = :owner and staffId = :user") suspend fun staffEntitlement(owner: String, user: String): StaffEntitlement?
    @Query("delete from staff_entitlements where ownerId = :owner") suspend fun clearStaffEntitlements(owner: String)
    @Query("delete from licenses where ownerId = :owner") suspend fun clearLicenses(owner: String)
    @Query("delete from license_payments where ownerId = :owner") suspend fun clearLicensePayments(owner: String)
    /**
     * The parameterless clear overloads empty their table for every owner, unlike the owner-scoped
     * forms above.
     */
    @Query("delete from staff_entitlements") suspend fun clearStaffEntitlements()
    @Query("delete from licenses") suspend fun clearLicenses()
    @Query("delete from license_payments") suspend fun clearLicensePayments()
    @Query("delete from cash_movements where ownerId = :owner") suspend fun clearCashMovements(owner: String)

    /**
     * Capped at the 100 most recently completed sales of the shop.
     */
    @Query("select * from sales where shopId = :shop order by completedAtEpochMilli desc limit 100")
    suspend fun sales(shop: String): List<Sale>
    /**
     * The since bound is inclusive and there is no row cap; the Flow re-emits after each write to
     * sales.
     */
    @Query("select * from sales where shopId = :shop and completedAtEpochMilli >= :since order by completedAtEpochMilli desc")
    fun salesSince(shop: String, since: Instant): Flow<List<Sale>>

    @Query("select * from stock_counts where id = :id") suspend fun stockCount(id: String): StockCount?
    @Query("delete from stock_counts where ownerId = :owner") suspend fun clearStockCounts(owner: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putStockCount(v: StockCount)
    /**
     * Reads the sale with this id into a SaleBundle; null when no such sale exists.
     */
    @Query("select * from sales where id = :id") suspend fun sale(id: String): SaleBundle?
    @Query("update cashier_sessions set status = 'SYNCED' where id = :id") suspend fun acknowledgeSession(id: String)
    /** Marks a session's open or close event as kept by the server; its OPEN or CLOSED status stays. */
    @Query("update cashier_sessions set syncState = 'ACKNOWLEDGED' where id = :id") suspend fun acknowledgeSessionSync(id: String)
    /**
     * Changes only the status column; the session's syncState is left as it is.
     */
    @Query("update cashier_sessions set status = 'REJECTED' where id = :id") suspend fun rejectSession(id: String)
    @Query("update stock_counts set status = 'SYNCED' where id = :id") suspend fun acknowledgeCount(id: String)
    @Query("update cash_movements set status = 'SYNCED' where id = :id") suspend fun acknowledgeCashMovement(id: String)
    /**
     * Only a sale still AWAITING_RECONCILIATION moves to SYNCED and has its error cleared; a sale
     * that is FAILED, REJECTED or already SYNCED is left unchanged.
     */
    @Query("update sales set status = 'SYNCED', errorMessage = null where id = :id and status = 'AWAITING_RECONCILIATION'")
    suspend fun acknowledged(id: String)
    /**
     * Marks one outbox event as kept by the server, so it is neither resent nor counted as
     * unsynchronized.
     */
    @Query("update outbox set status = 'SYNCED' where id = :id") suspend fun acknowledgeOutbox(id: String)
    /** Settles one outbox event the server refused for good, keeping why; it is not sent again. */
    @Query("update outbox set status = 'SYNCED', errorMessage = :error where id = :id") suspend fun rejectOutbox(id: String, error: String)
    /**
     * Returns null when no movement has this id.
     */
    @Query("select * from inventory_movements where id = :id") suspend fun movement(id: String): InventoryMovement?
    @Query("""
        select * from inventory_movements
        where shopId = :shop and productId = :product and deltaLitres > 0
        order by occurredAtEpochMilli desc, synchronizationSequence desc
        limit 1
    """)
    /**
     * Finds the newest movement that added stock; when two share an occurrence time, the higher
     * synchronizationSequence wins.
     */
    suspend fun latestPositiveMovement(shop: String, product: String): InventoryMovement?
    @Query("update sales set status = 'FAILED', errorMessage = :error where id = :id")
    suspend fun failed(id: String, error: String)
    /**
     * Sets REJECTED but keeps any existing errorMessage, whereas rejected() below overwrites it;
     * the sale's movements need rejectSaleMovements separately.
     */
    @Query("update sales set status = 'REJECTED' where id = :id") suspend fun rejectSale(id: String)
    /**
     * Deletes every movement tied to the sale, so a sale that deducted 20 litres raises summed
     * stock by 20 again.
     */
    @Query("delete from inventory_movements where saleId = :saleId") suspend fun rejectSaleMovements(saleId: String)
    /**
     * Touches only movements that carry a remoteEventId, and only quantityLitres and receivedAt;
     * deltaLitres is unchanged, so summed stock does not move. Passing null writes null into those
     * columns.
     */
    @Query("update inventory_movements set quantityLitres = :resulting, receivedAtEpochMilli = :received where id = :id and remoteEventId is not null")
    suspend fun convergeMovement(id: String, resulting: BigDecimal?, received: Instant?)
    @Query("select * from stock_exceptions where shopId = :shop and id = :id") suspend fun stockException(shop: String, id: String): StockException?
    @Query("delete from stock_exceptions where ownerId = :owner") suspend fun clearStockExceptions(owner: String)
    /**
     * Newest 100 exceptions for the shop, as a Flow.
     */
    @Query("select * from stock_exceptions where shopId = :shop order by occurredAt desc limit 100") fun stockExceptions(shop: String): Flow<List<StockException>>
    /**
     * Hides any exception that a later one in the same shop names in correctedStockExceptionId, so
     * for a chain A corrected by B corrected by C only C is listed. Rows are grouped PENDING_SYNC,
     * then AUTHORIZATION_FAILED, then FAILED, then everything else, newest first within each
     * group, and capped at 100.
     */
    @Query("""
        select a.* from stock_exceptions a where a.shopId = :shop and not exists (
            select 1 from stock_exceptions b where b.shopId = a.shopId
            and b.correctedStockExceptionId = a.id
        ) order by case a.status when 'PENDING_SYNC' then 0 when 'AUTHORIZATION_FAILED' then 1 when 'FAILED' then 2 else 3 end, a.occurredAt desc limit 100
    """)
    suspend fun stockExceptionHistory(shop: String): List<StockException>
    /**
     * Unlike acknowledged(), this sets REJECTED whatever the sale's current status is.
     */
    @Query("update sales set status = 'REJECTED', errorMessage = :error where id = :id")
    suspend fun rejected(id: String, error: String)
    @Query("select * from line_voids where saleDraftId = :draft order by createdAt")
    suspend fun lineVoids(draft: String): List<LineVoid>
    @Query("select * from line_voids where shopId = :shop order by createdAt desc")
    suspend fun lineVoidHistory(shop: String): List<LineVoid>
    /**
     * Only voids not yet attached to a sale are linked, so running it twice, or after a void
     * already has a sale, leaves earlier links intact.
     */
    @Query("update line_voids set saleId = :sale where saleDraftId = :draft and saleId is null")
    suspend fun attachLineVoids(draft: String, sale: String)

    /**
     * Newest movements first, 50 by default.
     */
    @Query("select * from inventory_movements where shopId = :shop and productId = :product order by occurredAtEpochMilli desc limit :limit")
    fun movements(shop: String, product: String, limit: Int = 50): Flow<List<InventoryMovement>>
    /**
     * Emits null while the shop has no receipt.
     */
    @Query("select * from receipts where shopId = :shop order by issuedAtEpochMilli desc limit 1") fun latestReceipt(shop: String): Flow<Receipt?>
    @Query("select * from outbox where id = :id") suspend fun outbox(id: String): SyncOutbox?
    @Query("select * from outbox where status in ('PENDING','FAILED') order by createdAtEpochMilli limit :limit")
    suspend fun pending(limit: Int = 20): List<SyncOutbox>
    /**
     * pending() selects only PENDING and FAILED rows, so once marked SENDING an event is not
     * picked up again until retry() or an acknowledgement changes its status.
     */
    @Query("update outbox set status = 'SENDING', lastAttemptAtEpochMilli = :at where id = :id") suspend fun sending(id: String, at: Instant)
    /**
     * Puts the event back to PENDING with the latest error; pending() hands events out
     * oldest-created first, so it keeps its place in the queue.
     */
    @Query("update outbox set status = 'PENDING', errorMessage = :error where id = :id") suspend fun retry(id: String, error: String)
    /**
     * Counts only PENDING and FAILED events; the unsynchronized queries below count every status
     * other than SYNCED, SENDING included.
     */
    @Query("select count(*) from outbox where status in ('PENDING','FAILED')") fun pendingCount(): Flow<Int>
    @Query("select * from outbox where ownerId = :owner and status != 'SYNCED'") suspend fun unsynchronized(owner: String): List<SyncOutbox>
    @Query("select count(*) from outbox where ownerId = :owner and status != 'SYNCED'") suspend fun unsynchronizedOutboxCount(owner: String): Int
    @Query("select count(*) from outbox where status != 'SYNCED'") suspend fun unsynchronizedOutboxCount(): Int
    /**
     * Looks up a device by installation id whether or not it has been paired.
     */
    @Query("select * from device_state where installationId = :installation") suspend fun device(installation: String): DeviceState?
    @Query("select * from device_state where registeredDeviceId = :registered") suspend fun registeredDevice(registered: String): DeviceState?
    @Query("select * from checkpoints where scope = :scope") suspend fun checkpoint(scope: String): SyncCheckpoint?
    @Query("delete from owners where id = :owner") suspend fun clearOwner(owner: String)
    @Query("delete from owners") suspend fun clearOwners()
    /**
     * Deletes shops of one owner only; the overload below deletes every shop.
     */
    @Query("delete from shops where ownerId = :owner") suspend fun clearShops(owner: String)
    @Query("delete from shops") suspend fun clearShops()
    @Query("delete from products where ownerId = :owner") suspend fun clearProducts(owner: String)
    @Query("delete from customers where ownerId = :owner") suspend fun clearCustomers(owner: String)
    @Query("delete from customers") suspend fun clearCustomers()
    @Query("delete from inventory_movements where ownerId = :owner") suspend fun clearMovements(owner: String)
    @Query("delete from inventory_movements") suspend fun clearMovements()
    @Query("delete from sales where ownerId = :owner") suspend fun clearSales(owner: String)
    @Query("delete from sales") suspend fun clearSales()
    @Query("delete from line_voids where ownerId = :owner") suspend fun clearLineVoids(owner: String)
    @Query("delete from line_voids") suspend fun clearLineVoids()
    @Query("delete from sale_payments where ownerId = :owner") suspend fun clearPayments(owner: String)
    @Query("delete from sale_payments") suspend fun clearPayments()
    @Query("delete from receipts") suspend fun clearReceipts()
    /**
     * Deletes only SYNCED events, which includes events settled by rejectOutbox; anything still
     * pending, failed or sending is kept.
     */
    @Query("delete from outbox where ownerId = :owner and status = 'SYNCED'") suspend fun clearAcknowledgedOutbox(owner: String)
    @Query("delete from checkpoints where ownerId = :owner") suspend fun clearCheckpoints(owner: String)
    @Query("delete from checkpoints") suspend fun clearCheckpoints()
    @Query("delete from products") suspend fun clearProducts()
    /**
     * Empties sale_items for every owner; the overload below limits it to one owner.
     */
    @Query("delete from sale_items") suspend fun clearItems()
    @Query("delete from sale_items where ownerId = :owner") suspend fun clearItems(owner: String)
    @Query("delete from report_cache where ownerId = :owner") suspend fun clearReportCache(owner: String)
    /**
     * Empties stock_exceptions for every owner, unlike clearStockExceptions(owner).
     */
    @Query("delete from stock_exceptions") suspend fun clearStockExceptions()
}
