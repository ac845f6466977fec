/*
 * Gives model-level tests a view model built the way the activity builds it, plus helpers for
 * driving it. The helpers pump the main looper until the state matches, type PIN digits, and bring
 * an owner to the LOCKED stage with a device PIN. Tests call signedInOwner, then optionally
 * inShop, then drive actions and await the state they expect.
 */
package zw.co.ambassador.pos

import android.os.Looper
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The job tests through the model as MainActivity makes it: MainViewModel.Factory over the
 * manifest's AmbassadorApp, whose API client points at the backend stand-in.
 */
abstract class ModelJobTest : StandInJobTest() {
    companion object {
        const val PIN = "482915"

        /** Presentation's phrase for the refused entitlement: the app never trusts the stand-in's key. */
        const val LICENCE = "We couldn't confirm your licence on this device. Please contact TILLWORKS support."
    }

    fun model(): MainViewModel = MainViewModel.Factory(app).create(MainViewModel::class.java)

    /** Runs the main looper, where the model's coroutines resume, until [until] holds. */
    fun MainViewModel.await(until: (PosUiState) -> Boolean): PosUiState {
        // Waiting is capped at 30 seconds. Past that, the check fails and reports the stage and
        // message the model was stuck on.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Idling the main looper runs the coroutines queued there. The short sleep gives work
            // off the main thread time before the next pass.
            shadowOf(Looper.getMainLooper()).idle()
            val s = state.value
            if (until(s)) return s
            check(System.currentTimeMillis() < deadline) { "Still waiting at ${s.stage}: ${s.message}" }
            Thread.sleep(5)
        }
    }

    /**
     * Waits for an action to end. Only for a model whose refresh observes nothing, or an action
     * that writes no observed table: the observer's emissions also clear busy.
     */
    fun MainViewModel.settled(): PosUiState = await { !it.busy }

    /** Waits until the database shows what an action was to do. */
    fun MainViewModel.eventually(done: suspend () -> Boolean) {
        await { runBlocking { done() } }
    }

    fun MainViewModel.typePin(pin: String) = pin.forEach(::pinDigit)

    /**
     * An owner the stand-in knows, signed in and with this device's PIN set. Creating the business
     * and signing in both end in the licence refusal, so a restart finds the account without a
     * device PIN (DEVICE_SETUP); once set, the model rests at LOCKED.
     */
    fun signedInOwner(mobile: String = newMobile()): MainViewModel {
        val first = model()
        first.startBusiness(mobile, "Tendai Traders", "Main Street")
        // Business creation and PIN sign-in must both end on the licence message, or the setup has
        // failed for some other reason.
        check(first.settled().message == LICENCE)
        standIn.setPin(mobile, PIN)
        first.continueWithMobile(mobile)
        first.typePin(PIN)
        first.signInWithPin()
        check(first.settled().message == LICENCE)
        // The fresh model must pass DEVICE_SETUP, then PIN_CREATE, before enrollPin can take the
        // typed PIN.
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
        val shop = runBlocking { checkNotNull(dao.shop()) }
        // Writes straight into the model's mutable state, without going through
        // actions.switchShop.
        mutable.update { it.copy(shop = shop) }
        return this
    }
}
