/*
 * Rejects a locally opened cashier session and its outbox event, giving as the reason that a
 * cashier session is already open.
 */
package zw.co.ambassador.pos.sync

import zw.co.ambassador.pos.data.CashierSession
import zw.co.ambassador.pos.data.SyncOutbox

internal class RejectPhantomSessionStep(private val engine: SyncEngine, private val session: CashierSession, private val outbox: SyncOutbox) : suspend () -> Unit {
    override suspend fun invoke() { engine.dao.rejectSession(session.id); engine.dao.rejectOutbox(
        outbox.eventId, "CASHIER_SESSION_ALREADY_OPEN"
    ) }
}
