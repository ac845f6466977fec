package zw.co.ambassador.pos

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import zw.co.ambassador.pos.network.NetworkModule
import zw.co.ambassador.pos.stubs.BackendStandIn

/**
 * The model as MainActivity makes it (MainViewModel.Factory over the manifest's AmbassadorApp),
 * pointed at the backend stand-in. Call [start] from @BeforeClass so the Application is created
 * against it, and [stop] from @AfterClass.
 */
object ModelHost {
    const val PIN = "482915"

    /** Presentation's phrase for the refused entitlement: the app never trusts the stand-in's key. */
    const val LICENCE = "We couldn't confirm your licence on this device. Please contact TILLWORKS support."

    lateinit var backend: BackendStandIn
        private set
    private val numbers = AtomicInteger((System.nanoTime() % 9_000_000).toInt())

    fun start() {
        backend = BackendStandIn()
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, backend.start())
    }

    fun stop() {
        backend.shutdown()
        System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
    }

    fun app(): AmbassadorApp = ApplicationProvider.getApplicationContext()

    fun model(): MainViewModel = MainViewModel.Factory(app()).create(MainViewModel::class.java)

    /** A fresh Zimbabwe mobile number. */
    fun mobile(): String = "077" + (1_000_000 + numbers.incrementAndGet() % 9_000_000)

    /** Runs the main looper, where the model's coroutines resume, until [until] holds. */
    fun MainViewModel.await(until: (PosUiState) -> Boolean): PosUiState {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = state.value
            if (until(s)) return s
            check(System.currentTimeMillis() < deadline) { "Still waiting at ${s.stage}: ${s.message}" }
            Thread.sleep(5)
        }
    }

    /**
     * Waits for an action to end. Only for a model whose refresh observes nothing: the observer's
     * emissions also clear busy, so once a shop is observed, wait for the outcome instead.
     */
    fun MainViewModel.settled(): PosUiState = await { !it.busy }

    /** Waits until the database (or the model) shows what an action was to do. */
    fun MainViewModel.eventually(done: suspend () -> Boolean) {
        await { runBlocking { done() } }
    }

    fun MainViewModel.typePin(pin: String) = pin.forEach(::pinDigit)

    /**
     * An owner the stand-in knows, signed in and with this device's PIN set. Creating the business
     * and signing in both end in the licence refusal, so a restart finds the account without a
     * device PIN (DEVICE_SETUP); once set, the model rests at LOCKED.
     */
    fun signedInOwner(mobile: String = mobile()): MainViewModel {
        val first = model()
        first.startBusiness(mobile, "Tendai Traders", "Main Street")
        check(first.settled().message == LICENCE)
        backend.setPin(mobile, PIN)
        first.continueWithMobile(mobile)
        first.typePin(PIN)
        first.signInWithPin()
        check(first.settled().message == LICENCE)
        val model = model()
        model.await { it.stage == "DEVICE_SETUP" }
        model.setup()
        model.await { it.stage == "PIN_CREATE" }
        model.typePin(PIN)
        model.enrollPin()
        model.await { it.stage == "LOCKED" && it.context != null }
        return model
    }

    /**
     * Shows the business's shop on the model, as a session under a valid licence would. The
     * stand-in's licence is always refused, so no shop of it ever becomes active by itself.
     */
    fun MainViewModel.inShop(): MainViewModel {
        val shop = runBlocking { checkNotNull(app.database.dao().shop()) }
        mutable.update { it.copy(shop = shop) }
        return this
    }
}
