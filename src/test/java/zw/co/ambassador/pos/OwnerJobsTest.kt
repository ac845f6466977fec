/*
 * Calls the app's repositories directly inside runBlocking, with no view model in between. The
 * businesses come from refusedBusiness(), which has no licence, or from Licensed(), which has one.
 * Each test walks one owner job through the states the server returns: staff assignment and
 * revocation, an action taken from viewed through support, paged sales reports with CSV export,
 * and a renewal payment that stays pending. Results are checked by status strings and counts.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.ReportRange
import zw.co.ambassador.pos.domain.ReportSelection
import zw.co.ambassador.pos.domain.SaleLine
import zw.co.ambassador.pos.domain.SaleOrder
import zw.co.ambassador.pos.domain.SaleTender

/** Staff, the action centre with support, reports and licensing, through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
class OwnerJobsTest : StandInJobTest() {
    @Test
    fun staffAreInvitedAssignedListedAndRevoked() = runBlocking {
        val b = refusedBusiness()
        // A mobile with no PIN set in standIn gets only an invitation, not an assignment.
        assertEquals("INVITED", app.staff.assign(b.owner.id, b.shop.id, newMobile()).outcome)
        val keeper = newMobile()
        // Setting a PIN first makes the mobile known, which turns the next call into an
        // assignment.
        standIn.setPin(keeper, "246810")
        val assigned = app.staff.assign(b.owner.id, b.shop.id, keeper, "Rudo")
        assertEquals("ASSIGNED", assigned.outcome)
        assertEquals(listOf("ACTIVE"), app.staff.assignments(b.owner.id).map { it.status })
        assertEquals("REVOKED", app.staff.revoke(b.owner.id, assigned.assignment!!.id).status)
        // A revoked assignment stays in the list with its new status rather than being removed.
        assertEquals(listOf("REVOKED"), app.staff.assignments(b.owner.id).map { it.status })
    }

    @Test
    fun anActionIsViewedStartedAndTalkedThroughWithSupport() = runBlocking {
        val b = refusedBusiness()
        standIn.raiseStockException(b.shop.id, product(b).id)
        val inbox = app.actionSupport.refresh()
        // The raised stock exception is the single unresolved action.
        assertEquals(1L, inbox.unresolvedCount)
        val viewed = app.actionSupport.viewed(inbox.active.single())
        assertEquals("VIEWED", viewed.status)
        assertEquals("IN_PROGRESS", app.actionSupport.started(viewed).status)

        val help = app.actionSupport.needHelp(viewed)
        // The message is sent with spaces around it, and the reply quotes its figure back, so the
        // 7 reaches the answer.
        assertTrue(app.actionSupport.send(help.id, "  I count 7  ").messages.last().body.contains("enter 7"))
        assertEquals(4, app.actionSupport.retry(help.id).messages.size)
        assertEquals("HUMAN", app.actionSupport.talkToPerson(help.id).mode)
        // After asking for a person, reading the conversation back shows it waiting for a human.
        assertEquals("WAITING_FOR_HUMAN", app.actionSupport.conversation(help.id).state)
    }

    @Test
    fun reportsPageTheirSalesAndExportThemAsCsv() = runBlocking {
        val licensed = Licensed()
        val b = licensed.business()
        // An opening stock of 60 covers the 51 sales made below.
        val bread = product(b, opening = 60)
        // A shift is opened with a zero float, and the sales are completed inside it.
        licensed.cashier.open(b.owner, b.shop, b.context, BigDecimal.ZERO)
        // One unit at the selling price, so each order's totals are this single line's total.
        val line = SaleLine(bread, bread.name, BigDecimal.ONE, bread.sellingPrice, bread.costPrice, bread.sellingPrice)
        repeat(51) {
            licensed.sales.completeSale(b.owner, b.shop, b.context, SaleOrder(listOf(line), line.lineTotal, BigDecimal.ZERO, line.lineTotal),
                SaleTender(PaymentMethod.CARD))
        }
        // The sales are uploaded before the report is read, so the server holds all 51.
        repeat(3) { licensed.sync.uploadPending() }

        val selection = ReportSelection()
        val report = app.reports.load(b.owner.id, listOf(b.shop.id), selection)
        // The report came from the server and is complete: online and not partial.
        assertEquals(true to false, report.online to report.partial)
        assertEquals(51L, report.dashboard.transactionCount)
        // The first page stops at 50 sales, one short of the 51 made.
        assertEquals(50, report.sales.size)
        val more = app.reports.moreSales(b.owner.id, listOf(b.shop.id), selection, report)
        // Asking for more with the first report brings the distinct sales to 51 and leaves no
        // cursor.
        assertEquals(51, more.sales.map { it.saleId }.distinct().size)
        assertNull(more.salesCursor)

        val export = app.reports.export("sales", selection)
        assertTrue(export.filename, Regex("ambassador-sales-today-[0-9-]+\\.csv").matches(export.filename))
        // One header line plus 51 sale rows gives 52 lines.
        assertEquals(52, String(export.bytes).trim().lines().size)
        // A custom range sends its bounds with the export.
        val now = Instant.now()
        // The window runs from one day back to a minute ahead, so every sale made just now falls
        // inside it and the row count is the same.
        val custom = app.reports.export("sales", ReportSelection(ReportRange.CUSTOM, from = now.minusSeconds(86_400), to = now.plusSeconds(60)))
        assertEquals(52, String(custom.bytes).trim().lines().size)
    }

    @Test
    fun aRenewalIsQuotedAndItsEcoCashPaymentStaysUnpaid() = runBlocking {
        val b = refusedBusiness()
        val quote = app.licensing.quote(b.owner.id)
        // The quote total is compared as text.
        assertEquals("10.00", quote.total)
        val payment = app.licensing.initiateEcoCash(b.owner.id, quote.id, b.mobile)
        assertEquals("PENDING", payment.status)
        assertEquals("PENDING", app.licensing.refreshPayment(b.owner.id, payment.id, b.shop.id).status)
        // recoverPending finds the same pending payment for the shop.
        assertEquals(payment.id, app.licensing.recoverPending(b.owner.id, b.shop.id)!!.id)
        // A payment that is still pending stores no licence on the device.
        assertNull(dao.license())
    }
}
