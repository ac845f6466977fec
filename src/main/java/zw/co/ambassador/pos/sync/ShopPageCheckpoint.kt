/*
 * Applies one page of shop changes and then records its cursor, as a suspend function the sync
 * engine can invoke. Every change is applied first, then both clean-ups run, and only then is the
 * checkpoint written. If any step throws, the stored cursor for this scope stays as it was.
 */
package zw.co.ambassador.pos.sync

import zw.co.ambassador.pos.data.SyncCheckpoint
import zw.co.ambassador.pos.network.Changes

internal class ShopPageCheckpoint(private val page: Changes, private val engine: SyncEngine, private val scope: String) : suspend () -> Unit {
    /**
     * Unlike the licensing page, this clears superseded stock projections and local opening stock
     * after applying changes and before the cursor advances.
     */
    override suspend fun invoke() { page.changes.forEach { engine.applyChange(it) }; engine.dao.clearSupersededStockProjections(); engine.dao.clearSupersededLocalOpeningStock(); engine.dao.putCheckpoint(SyncCheckpoint(scope, page.nextCursor, engine.clock.instant())) }
}
