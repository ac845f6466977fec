/*
 * Applies a fetched page of changes through the engine, then saves its next cursor as this scope's
 * checkpoint.
 */
package zw.co.ambassador.pos.sync

import zw.co.ambassador.pos.data.SyncCheckpoint
import zw.co.ambassador.pos.network.Changes

internal class LicensingPageCheckpoint(private val page: Changes, private val engine: SyncEngine, private val scope: String) : suspend () -> Unit {
    /**
     * The checkpoint is saved last, so if a change throws, the previous cursor stays stored.
     */
    override suspend fun invoke() { page.changes.forEach { engine.applyChange(it) }; engine.dao.putCheckpoint(SyncCheckpoint(scope, page.nextCursor, engine.clock.instant())) }
}
