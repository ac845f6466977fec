package zw.co.ambassador.pos

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.ambassador.pos.domain.StockChangedSinceReview
import zw.co.ambassador.pos.domain.StockOperation

/** Stock operations, counts, stock exceptions and the sync of stock events against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StockJobsTest : StandInJobTest() {
    @Test
    fun stockOperationsQueueInTheOutboxAndSyncUpThenDown() = runBlocking {
        val licensed = Licensed()
        val b = licensed.business()
        val bread = product(b)
        suspend fun operate(kind: StockOperation, quantity: Int, reason: String? = null) =
            licensed.inventory.operate(BigDecimal(quantity), null, null, kind, reason, b.owner, b.shop, bread, b.context)

        assertEquals(BigDecimal(15), operate(StockOperation.RECEIPT, 5).after)
        // A decrease with no reason is refused and queues nothing; the same decrease with
        // "CORRECTION" is accepted, giving 15 − 2 = 13.
        failure<IllegalArgumentException> { operate(StockOperation.ADJUSTMENT_DECREASE, 2) }
        assertEquals(BigDecimal(13), operate(StockOperation.ADJUSTMENT_DECREASE, 2, "CORRECTION").after)
        operate(StockOperation.DAMAGE, 1)
        // DAMAGE and LOSS each take 1, so 13 → 12 → 11.
        assertEquals(BigDecimal(11), operate(StockOperation.LOSS, 1).after)
        val count = licensed.inventory.countStock(BigDecimal(9), "Shelf", b.owner, b.shop, bread, b.context)
        // Counting 9 against 11 gives a variance of 9 − 11 = −2.
        assertEquals(BigDecimal(-2), count.variance)
        // Receipt, corrective decrease, damage, loss and count make five rows.
        assertEquals(5, dao.unsynchronizedOutboxCount(b.owner.id))
        // Nothing reached the server until the outbox is sent.
        assertEquals("10", standIn.stockOf(b.shop.id, bread.id))

        licensed.sync.synchronize()
        assertEquals(0, dao.unsynchronizedOutboxCount(b.owner.id))
        // The count set the server's stock to 9, the last of the five operations applied.
        assertEquals("9", standIn.stockOf(b.shop.id, bread.id))
        // The server's movements replace the stock projected when the product was created.
        assertEquals(0, BigDecimal(9).compareTo(dao.stockNow(b.shop.id, bread.id)))
        // The download brings the server's own opening-stock movement and records how far it read.
        val opening = app.inventory.refreshHistory(b.shop.id, bread.id).movements.single { it.movementType == "OPENING_STOCK" }
        assertNotNull(dao.movement(opening.id))
        assertNotNull(dao.checkpoint("owner:${b.owner.id}:shop:${b.shop.id}"))
    }

    @Test
    fun exceptionsAreAcknowledgedAndResolvedAndCountsConfirmUnlessStockMovedSinceReview() = runBlocking {
        val b = refusedBusiness()
        val bread = product(b)
        val raised = standIn.raiseStockException(b.shop.id, bread.id)
        app.inventory.refreshExceptions(b.shop.id)
        assertEquals("OPEN", dao.stockException(b.shop.id, raised)!!.status)
        app.inventory.acknowledge(b.shop.id, raised)
        assertEquals(b.owner.userId, dao.stockException(b.shop.id, raised)!!.acknowledgedBy)
        app.inventory.resolve(b.shop.id, raised, null, "Shelf checked")
        val resolved = dao.stockException(b.shop.id, raised)!!
        assertEquals("RESOLVED" to "Shelf checked", resolved.status to resolved.resolutionNote)

        val review = app.inventory.reviewCount(b.shop, bread, BigDecimal(8))
        // The review expects the local 10, so counting 8 gives a variance of 8 − 10 = −2 on
        // confirm.
        assertEquals(BigDecimal(10), review.expectedCurrentQuantity)
        val counted = app.inventory.confirmCount(b.shop, bread, review, null)
        assertEquals("-2" to "8", counted.variance to counted.resultingQuantity)
        assertEquals("8", standIn.stockOf(b.shop.id, bread.id))
        // Confirming the same review again sends the same operation and gets the same answer.
        assertEquals(counted, app.inventory.confirmCount(b.shop, bread, review, null))

        // The local stock still shows 10 until sync, so a new review is stale and the server's 8 is reported.
        val stale = app.inventory.reviewCount(b.shop, bread, BigDecimal(7))
        // The stale review still expects 10 while the server holds 8, so the confirm fails and
        // reports 8.
        val changed = failure<StockChangedSinceReview> { app.inventory.confirmCount(b.shop, bread, stale, null) }
        assertEquals(BigDecimal(8), changed.currentQuantity)

        val history = app.inventory.refreshHistory(b.shop.id, bread.id).movements.map { it.movementType }
        // There is only one correction movement although confirmCount ran twice, since the repeat
        // was the same operation.
        assertEquals(listOf("STOCK_COUNT_CORRECTION", "OPENING_STOCK"), history)
    }
}
