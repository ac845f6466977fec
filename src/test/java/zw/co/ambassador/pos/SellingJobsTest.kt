/*
 * Exercises selling, cashier shifts and their sync through the repositories of a Licensed set-up
 * rather than through the screens, then checks the effects in dao and on standIn. Each test
 * onboards a business whose licence the test's key signs and adds a product with opening stock. It
 * opens a shift whenever a sale has to succeed. Orders come from order and tenders from cash, both
 * passed to licensed.sales.completeSale. Uploads run either through licensed.sync or through the
 * app's SyncWorker. The worker's result separates a clean run (success), a refused event that
 * stays pending (retry) and a terminal rejection (failure).
 */
package zw.co.ambassador.pos

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.ReportSelection
import zw.co.ambassador.pos.domain.SaleLine
import zw.co.ambassador.pos.domain.SaleOrder
import zw.co.ambassador.pos.domain.SaleRepository
import zw.co.ambassador.pos.domain.SaleTender
import zw.co.ambassador.pos.sync.SyncWorker
import zw.co.ambassador.pos.sync.TerminalSyncRejection

/** Selling with a shift, the shift itself and their sync, behind a licence the test's own key signs. */
@RunWith(RobolectricTestRunner::class)
class SellingJobsTest : StandInJobTest() {
    /**
     * Builds a one-line order whose line total is price times quantity; for example, bread at 1.50
     * times 2 gives 3.00. That total is passed as both the first and third order amounts, with
     * zero between them.
     */
    private fun order(product: LocalProduct, quantity: Int, customer: String? = null): SaleOrder {
        val total = product.sellingPrice * BigDecimal(quantity)
        return SaleOrder(listOf(SaleLine(product, product.name, BigDecimal(quantity), product.sellingPrice, product.costPrice, total)),
            total, BigDecimal.ZERO, total, customer)
    }

    /**
     * The amount is built from its string, so "5" becomes a BigDecimal of 5 with no added scale.
     */
    private fun cash(amount: String) = SaleTender(PaymentMethod.CASH, BigDecimal(amount))

    @Test
    fun aShiftSellsForCashClosesBalancedAndSyncs() = runBlocking {
        val licensed = Licensed()
        val b = licensed.business()
        val bread = product(b)
        // The shift opens with a float of 20; keeping its sessionId lets the test check later that
        // it is CLOSED.
        val shift = licensed.cashier.open(b.owner, b.shop, b.context, BigDecimal(20))
        licensed.cashier.movement(b.owner, b.shop, b.context, "PAY_IN", BigDecimal(5), "ADDITIONAL_FLOAT", null)
        val sale = licensed.sales.completeSale(b.owner, b.shop, b.context, order(bread, 2), cash("5"))
        // Tendering 5 against 2 breads at 1.50 (3.00) leaves 2.00 in change.
        assertEquals(BigDecimal("2.00"), sale.changeDue)
        assertTrue(sale.receiptBody, sale.receiptBody.contains("Bread × 2 @ $1.50"))
        // Stock drops from the default opening of 10 to 8 as soon as the sale completes, before
        // any sync.
        assertEquals(BigDecimal(8), dao.stockNow(b.shop.id, bread.id))
        // 20 float + 5 paid in + 3.00 of sales is counted exactly, so no reason is needed.
        licensed.cashier.close(b.owner, b.shop, b.context, BigDecimal(28), null, null)

        // The app's own SyncWorker sends the day through app.syncEngine.
        val worker = TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build()
        // doWork is called directly, so the whole upload runs in this coroutine and its result can
        // be compared.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(0, dao.unsynchronizedOutboxCount(b.owner.id))
        assertEquals("SYNCED", dao.sale(sale.saleId)!!.sale.status)
        assertEquals("CLOSED", dao.cashierSession(shift.sessionId)!!.status)
        // standIn reports the same 8 once the sale is synced; its stock comes back as a string.
        assertEquals("8", standIn.stockOf(b.shop.id, bread.id))

        // A refused upload keeps the event pending with the server's reason, and the worker retries.
        standIn.revokeDevice(b.device)
        // After the device is revoked, opening another shift creates an outbox event that the
        // upload will be refused.
        val next = licensed.cashier.open(b.owner, b.shop, b.context, BigDecimal(20))
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        val pending = dao.outbox(next.eventId)!!
        assertEquals("PENDING", pending.status)
        // The refused event keeps PENDING status, and its lastError carries the server's code.
        assertTrue(pending.lastError!!.contains("DEVICE_REVOKED"))
    }

    @Test
    fun salesNeedLicenceShiftStockAndCustomerAndAShiftClosesShortOnlyWithAReason() = runBlocking {
        val licensed = Licensed()
        val b = licensed.business()
        // refusal captures the message of the expected IllegalStateException; it defaults to cash
        // 20, quantity 1 and the Licensed sales repository.
        val bread = product(b)
        suspend fun refusal(tender: SaleTender = cash("20"), quantity: Int = 1, sales: SaleRepository = licensed.sales) =
            failure<IllegalStateException> { sales.completeSale(b.owner, b.shop, b.context, order(bread, quantity), tender) }.message

        // The shift check comes first, so this refusal happens before any shift is opened.
        assertEquals("Start your shift before making a sale.", refusal())
        val shift = licensed.cashier.open(b.owner, b.shop, b.context, BigDecimal(20))
        // The app's own keys don't include the test's, so the app as wired refuses to sell.
        assertEquals("A valid signed license is required", refusal(sales = app.sales))
        // Opening stock is 10, so a quantity of 11 is refused with both numbers in the message.
        assertEquals("Not enough Bread. You have 10 available, but this sale needs 11.", refusal(quantity = 11))
        assertEquals("Choose a customer for a credit sale.", refusal(SaleTender(PaymentMethod.CREDIT)))
        // A tender of 1 is below bread's 1.50 total.
        assertEquals("Cash tendered is less than the total.", refusal(cash("1")))
        // None of the refused attempts stored a sale.
        assertEquals(0, dao.saleCount())

        // Counting 19 against an expected 20 is short, so a blank reason is rejected with
        // IllegalArgumentException.
        failure<IllegalArgumentException> { licensed.cashier.close(b.owner, b.shop, b.context, BigDecimal(19), " ", null) }
        licensed.cashier.close(b.owner, b.shop, b.context, BigDecimal(19), "Change given twice", null)
        // The variance is counted minus expected: 19 − 20 = −1.
        assertEquals(BigDecimal(-1), dao.cashierSession(shift.sessionId)!!.variance)
    }

    @Test
    fun aSaleTheServerCannotCoverIsRejectedForGoodAndGivesItsStockBack() = runBlocking {
        val licensed = Licensed()
        val b = licensed.business()
        // Opening stock of 5, so the device believes a sale of 3 is covered.
        val bread = product(b, opening = 5)
        licensed.cashier.open(b.owner, b.shop, b.context, BigDecimal(20))
        // Another count leaves the server with 1 while this device still shows 5.
        app.inventory.confirmCount(b.shop, bread, app.inventory.reviewCount(b.shop, bread, BigDecimal.ONE), null)
        val sale = licensed.sales.completeSale(b.owner, b.shop, b.context, order(bread, 3), cash("5"))

        // The upload throws TerminalSyncRejection because the server has only 1 left for a sale of
        // 3.
        val rejection = failure<TerminalSyncRejection> { licensed.sync.uploadPending() }
        assertTrue(rejection.message!!.endsWith("Available now: 1."))
        assertEquals("REJECTED", dao.sale(sale.saleId)!!.sale.status)
        // The rejected sale's 3 go back, restoring local stock to 5.
        assertEquals(BigDecimal(5), dao.stockNow(b.shop.id, bread.id))
        val exception = dao.stockExceptionHistory(b.shop.id).single()
        // A single SALE_EXCEPTION entry records the server's resulting quantity of 1.
        assertEquals("SALE_EXCEPTION" to BigDecimal.ONE, exception.type to exception.resultingQuantity)
        // The offline report counts no rejected sale.
        assertEquals(0L, app.reports.load(b.owner.id, listOf(b.shop.id), ReportSelection(), refresh = false).dashboard.transactionCount)
        // The refused event is settled with its reason: not sent again, not left as unsynchronized work.
        licensed.sync.uploadPending()
        assertEquals(0, dao.unsynchronizedOutboxCount(b.owner.id))
        assertTrue(dao.outbox(sale.eventId)!!.lastError!!.startsWith("INSUFFICIENT_STOCK"))
        // The app's SyncWorker ends a terminal rejection as a failure, not a retry.
        licensed.sales.completeSale(b.owner, b.shop, b.context, order(bread, 3), cash("5"))
        assertEquals(ListenableWorker.Result.failure(), TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build().doWork())
    }

    @Test
    fun anotherBusinessCannotReplaceOneWithAnOpenShiftOrUnsentWork() = runBlocking {
        val licensed = Licensed()
        val b = licensed.business()
        licensed.cashier.open(b.owner, b.shop, b.context, BigDecimal(20))
        // Synchronizing here sends the shift opening, so the only unsent work afterwards is the
        // close below.
        licensed.sync.synchronize()
        suspend fun switchRefusal() =
            failure<IllegalStateException> { app.onboarding.createFrictionlessOwner(newMobile(), "Other", "Shop") }.message

        assertEquals("Previous OWNER has an open cashier shift; close it before switching OWNER", switchRefusal())
        app.onboarding.onboardingConverged()
        licensed.cashier.close(b.owner, b.shop, b.context, BigDecimal(20), null, null)
        // Closing the shift clears the first refusal but leaves the close event unsent, which
        // triggers the second.
        assertEquals("Previous OWNER has unsynchronized work; synchronize before switching OWNER", switchRefusal())
        // Both refusals leave the first business's cache in place.
        assertEquals(b.owner, dao.owner())
        // Exactly one unsynchronized event remains: the shift close.
        assertEquals(1, dao.unsynchronizedOutboxCount(b.owner.id))
    }
}
