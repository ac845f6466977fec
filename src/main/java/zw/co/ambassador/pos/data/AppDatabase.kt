/*
 * Defines the app's Room database: the entity list, the schema version, and the migrations that
 * bring an installed database file up to that version. Room builds the schema from the entities at
 * a fresh install. For an older file, Room chains the registered migrations in version order from
 * the file's version to 11, each one editing tables in place with raw SQL. Room then checks the
 * result against the entity definitions. Access goes through a single lazily created instance from
 * open(), and callers reach the tables through the one DAO it exposes.
 */
package zw.co.ambassador.pos.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version must match the highest migration's end version, and each schema change to an entity
 * needs both a version bump and a matching Migration added to open(). exportSchema=false means
 * Room writes no schema JSON, so there is no generated file to diff against.
 */
@Database(
    entities = [
        LocalShop::class, LicenseEntitlement::class, DeviceState::class, LicensePayment::class, StaffEntitlement::class, OperatingContext::class, LocalProduct::class, LocalCustomer::class, InventoryMovement::class, StockException::class, CopyAttempt::class, StockCount::class, Sale::class, SaleItem::class, LineVoid::class, SalePayment::class, CashierSession::class, CashMovement::class, ReportCache::class, SyncOutbox::class, SyncCheckpoint::class,
        LocalOwner::class, LocalUser::class, Receipt::class, OutOfStockSale::class,
    ],
    version = 11,
    exportSchema = false
)
/**
 * Converters applies to every entity and DAO method in this database, so any non-primitive field
 * type in the entities listed above must have a converter there.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the implementation; every table in this database is read and written through
     * this single DAO.
     */
    abstract fun dao(): AmbassadorDao

    companion object {
        /**
         * SQLite ALTER TABLE ADD COLUMN needs a nullable column or a default, so every added
         * license_entitlement column is nullable and existing rows get NULL in each of them.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN licensePeriodId TEXT")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN pricePlanId TEXT")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN authorizedShopIds TEXT")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN maxActiveShops INTEGER")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN issuedAt TEXT")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN keyId TEXT")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN version INTEGER")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN payload TEXT")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN signature TEXT")
                db.execSQL("ALTER TABLE license_entitlement ADD COLUMN algorithm TEXT")
                db.execSQL("ALTER TABLE sync_outbox ADD COLUMN entitlementId TEXT")
                // The new license_payment table has no ownerId column; MIGRATION_8_9 adds it
                // later.
                db.execSQL("CREATE TABLE IF NOT EXISTS license_payment (id TEXT NOT NULL PRIMARY KEY,quoteId TEXT NOT NULL,provider TEXT NOT NULL,status TEXT NOT NULL,amount TEXT NOT NULL,currency TEXT NOT NULL,payerMobileNumber TEXT,requestedAt TEXT NOT NULL,providerReference TEXT,failureReason TEXT)")
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // operating_context is keyed by userId, so it holds at most one row per user.
                db.execSQL("CREATE TABLE IF NOT EXISTS operating_context (userId TEXT NOT NULL PRIMARY KEY,ownerId TEXT NOT NULL,role TEXT NOT NULL,activeShopId TEXT,updatedAt TEXT NOT NULL,deviceId TEXT)")
                db.execSQL("CREATE TABLE IF NOT EXISTS staff_entitlement (id TEXT NOT NULL PRIMARY KEY,ownerId TEXT NOT NULL,userId TEXT NOT NULL,licenseEntitlementId TEXT NOT NULL,authorizedShopIds TEXT NOT NULL,roles TEXT NOT NULL,issuedAt TEXT NOT NULL,validFrom TEXT NOT NULL,validUntil TEXT NOT NULL,authorityRevision INTEGER NOT NULL,keyId TEXT NOT NULL,algorithm TEXT NOT NULL,version INTEGER NOT NULL,payload TEXT NOT NULL,signature TEXT NOT NULL,fetchedAt TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_staff_entitlement_ownerId ON staff_entitlement(ownerId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_staff_entitlement_userId ON staff_entitlement(userId)")
                // Existing outbox rows get NULL staffEntitlementId, as with entitlementId in the
                // previous migration.
                db.execSQL("ALTER TABLE sync_outbox ADD COLUMN staffEntitlementId TEXT")
            }
        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_product ADD COLUMN createdAt TEXT")
                db.execSQL("ALTER TABLE local_product ADD COLUMN updatedAt TEXT")
                db.execSQL("ALTER TABLE local_product ADD COLUMN copiedFromEntityId TEXT")
                db.execSQL("ALTER TABLE local_product ADD COLUMN copiedFromShopId TEXT")
                db.execSQL("ALTER TABLE local_product ADD COLUMN copiedAt TEXT")
                db.execSQL("ALTER TABLE local_product ADD COLUMN copiedByUserId TEXT")
                db.execSQL("ALTER TABLE local_product ADD COLUMN copyOperationId TEXT")
                db.execSQL("CREATE TABLE IF NOT EXISTS local_customer (id TEXT NOT NULL PRIMARY KEY,shopId TEXT NOT NULL,name TEXT NOT NULL,mobileNumber TEXT NOT NULL,email TEXT,notes TEXT,status TEXT NOT NULL,version INTEGER NOT NULL,createdAt TEXT NOT NULL,updatedAt TEXT NOT NULL,copiedFromEntityId TEXT,copiedFromShopId TEXT,copiedAt TEXT,copiedByUserId TEXT,copyOperationId TEXT)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_local_customer_shopId ON local_customer(shopId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_local_customer_shopId_mobileNumber ON local_customer(shopId,mobileNumber)")
                // The primary key is idempotencyKey, so re-inserting the same key conflicts. The
                // unique index below also allows only one row per (entityType, sourceEntityId)
                // pair, even under a different key.
                db.execSQL("CREATE TABLE IF NOT EXISTS copy_attempt (idempotencyKey TEXT NOT NULL PRIMARY KEY,entityType TEXT NOT NULL,sourceEntityId TEXT NOT NULL,sourceShopId TEXT NOT NULL,destinationShopIds TEXT NOT NULL,createdAt TEXT NOT NULL)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_copy_attempt_entityType_sourceEntityId ON copy_attempt(entityType,sourceEntityId)")
            }
        }
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The unique index that follows allows at most one row per shop, product, type and
                // status combination. MIGRATION_5_6 rebuilds this table without that index.
                db.execSQL("CREATE TABLE IF NOT EXISTS stock_exception (id TEXT NOT NULL PRIMARY KEY,ownerId TEXT NOT NULL,shopId TEXT NOT NULL,productId TEXT NOT NULL,type TEXT NOT NULL,status TEXT NOT NULL,detectedAt TEXT NOT NULL,resultingQuantity TEXT NOT NULL,triggerEventId TEXT NOT NULL,updatedAt TEXT NOT NULL)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_stock_exception_shopId_productId_type_status ON stock_exception(shopId,productId,type,status)")
            }
        }
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE inventory_movement ADD COLUMN reference TEXT")
                db.execSQL("ALTER TABLE inventory_movement ADD COLUMN note TEXT")
                db.execSQL("ALTER TABLE inventory_movement ADD COLUMN reason TEXT")
                db.execSQL("ALTER TABLE inventory_movement ADD COLUMN resultingQuantity TEXT")
                db.execSQL("ALTER TABLE inventory_movement ADD COLUMN receivedAt TEXT")
                // The NOT NULL column needs a default for ADD COLUMN to succeed, so every movement
                // already on the device is marked ACKNOWLEDGED. New stock_count rows instead
                // default to PENDING.
                db.execSQL("ALTER TABLE inventory_movement ADD COLUMN syncState TEXT NOT NULL DEFAULT 'ACKNOWLEDGED'")
                db.execSQL("CREATE TABLE IF NOT EXISTS stock_count (id TEXT NOT NULL PRIMARY KEY,shopId TEXT NOT NULL,productId TEXT NOT NULL,systemQuantityAtCount TEXT NOT NULL,countedQuantity TEXT NOT NULL,variance TEXT NOT NULL,occurredAt TEXT NOT NULL,userId TEXT NOT NULL,deviceId TEXT NOT NULL,deviceSequence INTEGER NOT NULL,note TEXT,correctionMovementId TEXT,syncState TEXT NOT NULL DEFAULT 'PENDING')")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_stock_count_shopId ON stock_count(shopId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_stock_count_productId ON stock_count(productId)")
                // The rename keeps the old table's data and indexes, including the unique index
                // from MIGRATION_4_5, attached to stock_exception_v5. Dropping that table removes
                // them, so the new table starts with no uniqueness rule on (shopId, productId,
                // type, status).
                db.execSQL("ALTER TABLE stock_exception RENAME TO stock_exception_v5")
                db.execSQL("CREATE TABLE stock_exception (id TEXT NOT NULL PRIMARY KEY,ownerId TEXT NOT NULL,shopId TEXT NOT NULL,productId TEXT NOT NULL,type TEXT NOT NULL,status TEXT NOT NULL,detectedAt TEXT NOT NULL,resultingQuantity TEXT NOT NULL,triggerEventId TEXT NOT NULL,updatedAt TEXT NOT NULL,acknowledgedAt TEXT,acknowledgedBy TEXT,resolvedAt TEXT,resolvedBy TEXT,resolutionMovementId TEXT,resolutionNote TEXT)")
                // Only the ten original columns are copied. The acknowledge and resolve columns
                // stay NULL for every migrated exception.
                db.execSQL("INSERT INTO stock_exception(id,ownerId,shopId,productId,type,status,detectedAt,resultingQuantity,triggerEventId,updatedAt) SELECT id,ownerId,shopId,productId,type,status,detectedAt,resultingQuantity,triggerEventId,updatedAt FROM stock_exception_v5")
                db.execSQL("DROP TABLE stock_exception_v5")
                // These run without IF NOT EXISTS. They succeed only because the drop above has
                // already removed the old table's indexes and none of these names existed before.
                db.execSQL("CREATE INDEX index_stock_exception_shopId ON stock_exception(shopId)")
                db.execSQL("CREATE INDEX index_stock_exception_productId ON stock_exception(productId)")
                db.execSQL("CREATE INDEX index_stock_exception_status ON stock_exception(status)")
            }
        }
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Sales made before this version keep a NULL cashierSessionId.
                db.execSQL("ALTER TABLE sale ADD COLUMN cashierSessionId TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_sale_cashierSessionId ON sale(cashierSessionId)")
                db.execSQL("CREATE TABLE IF NOT EXISTS cashier_session (id TEXT NOT NULL PRIMARY KEY,ownerId TEXT NOT NULL,shopId TEXT NOT NULL,userId TEXT NOT NULL,deviceId TEXT NOT NULL,currency TEXT NOT NULL,openingFloat TEXT NOT NULL,openedAt TEXT NOT NULL,status TEXT NOT NULL,expectedCashAtClose TEXT,actualCash TEXT,variance TEXT,varianceReason TEXT,varianceNote TEXT,cashUpId TEXT,closedAt TEXT,openEventId TEXT NOT NULL,openDeviceSequence INTEGER NOT NULL,closeEventId TEXT,closeDeviceSequence INTEGER,entitlementId TEXT,staffEntitlementId TEXT,syncState TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cashier_session_shopId ON cashier_session(shopId)")
                // The composite index covers lookups that filter on shop, user and status
                // together, and also shop alone as its leading column.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cashier_session_shopId_userId_status ON cashier_session(shopId,userId,status)")
                db.execSQL("CREATE TABLE IF NOT EXISTS cash_movement (id TEXT NOT NULL PRIMARY KEY,sessionId TEXT NOT NULL,ownerId TEXT NOT NULL,shopId TEXT NOT NULL,type TEXT NOT NULL,amount TEXT NOT NULL,currency TEXT NOT NULL,reason TEXT NOT NULL,note TEXT,occurredAt TEXT NOT NULL,userId TEXT NOT NULL,deviceId TEXT NOT NULL,eventId TEXT NOT NULL,deviceSequence INTEGER NOT NULL,entitlementId TEXT,staffEntitlementId TEXT,syncState TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cash_movement_sessionId ON cash_movement(sessionId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cash_movement_shopId ON cash_movement(shopId)")
            }
        }
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // isComplete is an INTEGER column, which is how Room stores a Boolean field (0 or
                // 1).
                db.execSQL("CREATE TABLE IF NOT EXISTS report_cache (cacheKey TEXT NOT NULL PRIMARY KEY,ownerId TEXT NOT NULL,shopIds TEXT NOT NULL,range TEXT NOT NULL,timezone TEXT NOT NULL,generatedAt TEXT NOT NULL,dataThrough TEXT NOT NULL,isComplete INTEGER NOT NULL,payload TEXT NOT NULL,cachedAt TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_report_cache_ownerId ON report_cache(ownerId)")
            }
        }
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE license_payment ADD COLUMN ownerId TEXT")
                // Every payment without an owner gets the ownerId of the most recently fetched
                // entitlement row, even if payments came from different owners. If
                // license_entitlement is empty, the subquery yields NULL and ownerId stays NULL.
                db.execSQL("UPDATE license_payment SET ownerId=(SELECT ownerId FROM license_entitlement ORDER BY fetchedAt DESC LIMIT 1) WHERE ownerId IS NULL")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_license_payment_ownerId ON license_payment(ownerId)")
            }
        }
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sale ADD COLUMN customerId TEXT")
                db.execSQL("ALTER TABLE sale ADD COLUMN note TEXT")
                db.execSQL("ALTER TABLE sale_payment ADD COLUMN tendered TEXT")
                db.execSQL("ALTER TABLE sale_payment ADD COLUMN changeDue TEXT")
                // Rebuild sale_item with the new schema and copy the existing rows across.
                db.execSQL("ALTER TABLE sale_item RENAME TO sale_item_v9")
                // In the new table productId and inventoryMovementId are nullable, while the other
                // columns are NOT NULL. A copied row with NULL in any NOT NULL column makes the
                // INSERT below fail, which aborts the migration.
                db.execSQL("CREATE TABLE sale_item (id TEXT NOT NULL PRIMARY KEY,saleId TEXT NOT NULL,productId TEXT,productNameSnapshot TEXT NOT NULL,quantity TEXT NOT NULL,unitPrice TEXT NOT NULL,unitCost TEXT NOT NULL,lineTotal TEXT NOT NULL,inventoryMovementId TEXT)")
                db.execSQL("INSERT INTO sale_item(id,saleId,productId,productNameSnapshot,quantity,unitPrice,unitCost,lineTotal,inventoryMovementId) SELECT id,saleId,productId,productNameSnapshot,quantity,unitPrice,unitCost,lineTotal,inventoryMovementId FROM sale_item_v9")
                db.execSQL("DROP TABLE sale_item_v9")
                // The old index left with sale_item_v9 when it was dropped. It has to be created
                // after the drop: beforehand, IF NOT EXISTS would see the old index's name and
                // skip it.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_sale_item_saleId ON sale_item(saleId)")
            }
        }
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // saleId is nullable, while draftId, shopId and the authorising user are always
                // required.
                db.execSQL("CREATE TABLE IF NOT EXISTS line_void (id TEXT NOT NULL PRIMARY KEY,draftId TEXT NOT NULL,shopId TEXT NOT NULL,productId TEXT,productNameSnapshot TEXT NOT NULL,quantity TEXT NOT NULL,unitPrice TEXT NOT NULL,lineTotal TEXT NOT NULL,authorisedByUserId TEXT NOT NULL,deviceId TEXT NOT NULL,occurredAt TEXT NOT NULL,saleId TEXT)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_line_void_draftId ON line_void(draftId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_line_void_saleId ON line_void(saleId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_line_void_shopId ON line_void(shopId)")
            }
        }

        /**
         * Volatile makes a reference written inside the synchronized block visible to threads that
         * read it on the fast path without locking.
         */
        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the first null check skips the lock once an instance exists, and
         * the second stops two threads that both passed the first check from building two
         * databases. The application context is used so the singleton does not hold on to an
         * Activity. Room opens the file lazily, so the migrations run on the first database
         * access, not inside this call.
         */
        fun open(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Room picks the chain of migrations from the file's version up to 11. A file at
                // version 1 runs all ten in order. A version with no path from it makes Room throw
                // when the database is opened, because no fallback is configured.
                instance ?: Room.databaseBuilder(context.applicationContext,
                    AppDatabase::class.java, "ambassador.db")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                        MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
                        MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11)
                    .build().also { instance = it }
            }
    }
}
