/*
 * Starts the real application under Robolectric and checks its wiring. It covers the session, the
 * database, the sale repository writing a line void, and the scheduling of background sync.
 */
package zw.co.ambassador.pos

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.ambassador.pos.data.DeviceState
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.domain.VoidedLine

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationWiresDatabaseRepositoriesAndSync() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<AmbassadorApp>()
        // The encrypted session works on the keystore stand-in and keeps one installation id.
        assertEquals(app.session.installationId, app.session.installationId)
        val dao = app.database.dao()
        val shop = LocalShop("shop-1", "owner-1", "Main", "ACTIVE", Instant.now())
        dao.putShop(shop)
        // A paired device row is stored here; the assertion below expects the void's deviceId to
        // be this row's device-1.
        dao.putDevice(DeviceState("install-1", "device-1", 1, Instant.now(), pairedAt = Instant.now()))
        val owner = OperatingContext("user-1", "owner-1", "OWNER", shop.id, Instant.now())
        dao.putContext(owner)
        // A void written through the sale repository as the app wires it is read back from the database.
        val voided = app.sales.recordVoid(shop, owner, VoidedLine("void-1", "draft-1", null, "Bread", BigDecimal.ONE, BigDecimal("2.50"), BigDecimal("2.50"), "user-1", Instant.now()))
        assertEquals(listOf(voided), dao.lineVoids("draft-1"))
        assertEquals("device-1", voided.deviceId)
        // The application must already have enqueued unique work named ambassador-sync at start.
        // get() blocks until the work-info future completes.
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ambassador-sync").get()
        assertTrue("SyncWorker is enqueued", sync.isNotEmpty())
    }
}
