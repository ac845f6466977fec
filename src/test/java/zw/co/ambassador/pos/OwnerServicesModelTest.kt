/*
 * Runs the owner jobs through the model that a signed-in owner gets. Each test issues an action,
 * then awaits the state that shows it finished. Staff, the action centre, reports and renewals are
 * checked by the fields the screens read: assignments, actionCentre and selectedAction, report and
 * reportSelection, quote and licensePayment. Model calls return before their work ends, so every
 * check after an asynchronous call goes through await with a condition on the state.
 */
package zw.co.ambassador.pos

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.ambassador.pos.domain.ReportRange
import zw.co.ambassador.pos.domain.ReportSelection

@RunWith(RobolectricTestRunner::class)
class OwnerServicesModelTest : ModelJobTest() {
    /**
     * Reads the owner's shop id from the local database at the moment it is called.
     */
    private fun shopId() = runBlocking { dao.shop()!!.id }

    @Test
    fun aShopKeeperIsAssignedListedAndRevoked() {
        val model = signedInOwner()
        val keeper = newMobile()
        standIn.setPin(keeper, PIN)
        model.assignKeeper(shopId(), keeper, "Rudo")
        // single() also proves the assignment was listed once, not twice.
        val assigned = model.await { it.assignments.isNotEmpty() }.assignments.single()
        assertEquals("Rudo", assigned.displayName)
        model.revokeAssignment(assigned.id)
        model.await { it.assignments.single().status == "REVOKED" }
        // Reloading keeps the revoked assignment listed, still as REVOKED.
        model.loadAssignments()
        assertEquals("REVOKED", model.await { !it.busy }.assignments.single().status)
    }

    @Test
    fun anActionIsOpenedStartedAndTalkedThrough() {
        val model = signedInOwner()
        standIn.raiseStockException(shopId(), "product-1")
        model.loadActionCentre()
        val action = model.await { it.actionCentre != null }.actionCentre!!.active.single()
        assertEquals("STOCK_COUNT_REQUIRED", action.type)
        model.openAction(action)
        // Opening an action marks it VIEWED. The status is awaited because the change lands after
        // openAction returns.
        model.await { it.selectedAction?.status == "VIEWED" }
        model.startAction(model.state.value.selectedAction!!)
        model.await { it.selectedAction?.status == "IN_PROGRESS" }
        model.needHelp(action)
        model.await { it.supportConversation != null }
        model.sendSupport("The shelf has 4")
        // The sent text appears as a message body in the conversation.
        model.await { it.supportConversation!!.messages.any { m -> m.body == "The shelf has 4" } }
        model.talkToPerson()
        model.await { it.supportConversation!!.mode == "HUMAN" }
        model.closeAction()
        // Closing clears selectedAction at once, so it is read without await.
        assertEquals(null, model.state.value.selectedAction)
        // After talking to a person, the action in the centre carries an escalation time.
        model.await { it.actionCentre!!.active.single().escalatedAt != null }
    }

    @Test
    fun reportsLoadForASelectionAndExportAsAFile() {
        val model = signedInOwner()
        model.loadReports(ReportSelection(ReportRange.LAST_7_DAYS))
        val week = model.await { it.report != null }.report!!
        assertTrue(week.online)
        model.exportReport("sales")
        // The export ends by starting a share chooser, so the test waits for a started activity.
        model.await { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("zw.co.ambassador.pos.fileprovider", uri.authority)
        // The shared file reads as CSV text that begins with its sale_id header.
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().startsWith("sale_id"))
        model.loadCustomReports("2026-01-01", "2026-01-01")
        // A range whose from and to dates are equal is refused with a message.
        assertEquals("From date must be before to date.", model.await { it.message.isNotEmpty() }.message)
        model.loadCustomReports("2026-01-01", "2026-02-01")
        // Waits for a report object other than the week's by identity, then checks that the
        // selection switched to CUSTOM.
        assertEquals(ReportRange.CUSTOM, model.await { it.report !== week }.reportSelection.range)
    }

    @Test
    fun aRenewalIsQuotedAndItsPaymentStaysUnpaid() {
        val model = signedInOwner()
        model.refreshLicense()
        // With no licence, refreshing ends in the LICENCE message.
        assertEquals(LICENCE, model.await { it.message.isNotEmpty() }.message)
        model.loadQuote()
        assertEquals("10.00", model.await { it.quote != null }.quote!!.total)
        model.payEcoCash("0771234567")
        // The payment starts out PENDING.
        assertEquals("PENDING", model.await { it.licensePayment != null }.licensePayment!!.status)
        model.refreshPayment()
        // The payment is re-read and stored; no observed table changes, so busy marks the end.
        val checked = model.await { !it.busy }
        assertEquals("", checked.message)
        assertEquals("PENDING", checked.licensePayment!!.status)
    }
}
