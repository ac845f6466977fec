/*
 * Rejects a sale that the server acknowledged as short of stock: it marks the sale and its stock
 * movements rejected, then rejects the outbox event with both requested and available quantities
 * in the reason.
 */
package zw.co.ambassador.pos.sync

import zw.co.ambassador.pos.data.SyncOutbox
import zw.co.ambassador.pos.network.SyncAck

internal class RejectInsufficientStockStep(private val engine: SyncEngine, private val outbox: SyncOutbox, private val ack: SyncAck) : suspend () -> Unit {
    override suspend fun invoke() { engine.dao.rejectSale(outbox.aggregateId); engine.dao.rejectSaleMovements(outbox.aggregateId); engine.dao.rejectOutbox(outbox.eventId, "INSUFFICIENT_STOCK requested=${ack.requestedQuantity} available=${ack.availableQuantity}") }
}
