/*
 * Clears a previous owner's cached rows from the local database when a different owner
 * authenticates. It refuses, by throwing, while that owner still has unsynchronized outbox work or
 * an open cashier shift. Only after both checks pass does it delete the owner's rows inside one
 * Room transaction.
 */
package zw.co.ambassador.pos.domain

import androidx.room.withTransaction
import zw.co.ambassador.pos.data.AmbassadorDao
import zw.co.ambassador.pos.data.AppDatabase

class TenantCacheSwitcher(private val db: AppDatabase) {
    suspend fun prepare(previousOwnerId: String?, authenticatedOwnerId: String?) {
        val previous = previousOwnerId ?: return
        // A null previous owner returns without clearing. A null authenticated owner does not
        // equal a non-null previous one, so the previous owner's rows are still cleared.
        if (previous == authenticatedOwnerId) return
        val dao = db.dao()
        // check throws IllegalStateException with this message before any row is deleted.
        check(dao.unsynchronizedOutboxCount(previous) == 0) {
            "Previous OWNER has unsynchronized work; synchronize before switching OWNER"
        }
        check(dao.openCashierSessionCount(previous) == 0) {
            "Previous OWNER has an open cashier shift; close it before switching OWNER"
        }
        // If any clear throws, withTransaction rolls back the earlier deletes.
        db.withTransaction {
            // Clears the previous owner's cached rows in a fixed order, ending with the owner itself.
            dao.clearCheckpoints(previous)
            dao.clearStockCounts(previous)
            dao.clearStockExceptions(previous)
            dao.clearReportCache(previous)
            dao.clearCashMovements(previous)
            dao.clearCashierSessions(previous)
            dao.clearMovements(previous)
            dao.clearPayments(previous)
            dao.clearItems(previous)
            dao.clearLineVoids(previous)
            dao.clearReceipts(previous)
            dao.clearSales(previous)
            dao.clearCustomers(previous)
            dao.clearCopyAttempts(previous)
            dao.clearProducts(previous)
            dao.clearAcknowledgedOutbox(previous)
            dao.clearStaffEntitlements(previous)
            dao.clearLicensePayments(previous)
            dao.clearLicenses(previous)
            dao.clearContexts(previous)
            dao.clearShops(previous)
            dao.clearOwner(previous)
        }
    }
}
