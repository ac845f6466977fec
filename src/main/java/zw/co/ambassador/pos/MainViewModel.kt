/*
 * Holds the whole POS screen state in one StateFlow and turns every user action into updates of
 * it. Short actions copy a new state directly, while network or database work goes through act,
 * which marks the screen busy, runs the work in viewModelScope and turns any failure into the
 * merchant message. refresh restarts a single observer that checks session, device PIN, unlock
 * state, shop authority and licence in that order. It then collects the active shop's database
 * flows into MainViewModelRefreshCollector until the next refresh replaces it. PIN-handling paths
 * pass the PIN as a char array and zero it once the call returns or throws.
 */
package zw.co.ambassador.pos

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.Moshi
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.StockException
import zw.co.ambassador.pos.domain.CashSummary
import zw.co.ambassador.pos.domain.OnboardingRepository
import zw.co.ambassador.pos.domain.OnlineFailure
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.ReportSelection
import zw.co.ambassador.pos.domain.SaleTender
import zw.co.ambassador.pos.domain.StockOperation
import zw.co.ambassador.pos.domain.VoidVerification
import zw.co.ambassador.pos.network.ActionRequestView
import zw.co.ambassador.pos.network.CustomerRequest
import zw.co.ambassador.pos.network.DeviceView
import zw.co.ambassador.pos.network.ProductRequest
import zw.co.ambassador.pos.network.SupportConversationView
import zw.co.ambassador.pos.security.AuthRecoveryState
import zw.co.ambassador.pos.security.AuthStages
import zw.co.ambassador.pos.security.MobileNumbers
import zw.co.ambassador.pos.security.PinPolicy
import zw.co.ambassador.pos.security.PinSignInException
import zw.co.ambassador.pos.security.PinSignInFailure
import zw.co.ambassador.pos.security.PinValidation
import zw.co.ambassador.pos.security.StartupAuthority
import zw.co.ambassador.pos.security.UnlockResult
import zw.co.ambassador.pos.sync.SyncWorker

/**
 * The one model behind MainActivity: every PosActions entry lands on a method here, each drives a
 * repository or pure rule and writes the outcome into [state]. Failures reach the screen as
 * [PosUiState.message], through Presentation.merchantMessage.
 *
 * Stages and the methods that move between them:
 * - LOADING: [refresh] (at start, after unlocking, enrolling or changing the PIN) goes to LOGIN when
 *   no one is signed in, DEVICE_SETUP when signed in without a device PIN, PIN when locked,
 *   RECOVERY_REQUIRED when the device was revoked, else to StartupAuthority's POS, LOCKED or DENIED,
 *   or SHOP_SELECT while shops are authorised but none is active.
 * - LOGIN: [continueWithMobile] to LOGIN_PIN; [startBusiness] to ONBOARDING.
 * - LOGIN_PIN: [pinDigit], [pinBackspace]; [signInWithPin] (or [signIn] with both typed) goes to
 *   ONBOARDING for a new or unfinished owner, else enrols the device with that PIN and refreshes;
 *   [backToMobile] to LOGIN; [forgotPin] to FORGOT_PIN.
 * - FORGOT_PIN: [leaveForgotPin] back to PIN, LOGIN_PIN or LOGIN.
 * - ONBOARDING: [startBusiness] to DEVICE_SETUP, or ONBOARDING_COLLISION when the mobile already has
 *   a business; a refusal (the licence check) stays here with the message.
 * - ONBOARDING_COLLISION: [continueDifferentBusiness] as [startBusiness]; [backToWelcome] to LOGIN;
 *   [unverifiedRecoveryGuidance] to FORGOT_PIN.
 * - DEVICE_SETUP: [setup] to PIN_CREATE; [openMobileVerification] to MOBILE_VERIFICATION.
 * - MOBILE_VERIFICATION: [requestMobileVerification], [completeMobileVerification], [refreshClaim]
 *   stay; [leaveMobileVerification] refreshes (back to DEVICE_SETUP or the till).
 * - PIN_CREATE: [enrollPin] enrols the typed PIN, then refreshes.
 * - PIN: [unlock] (or [reauthenticate] online) refreshes; a wrong PIN stays, with lockoutUntil once
 *   the device locks out; an unusable credential goes to RECOVERY_REQUIRED.
 * - any stage: [lock] to PIN (a recovery step keeps its stage); [logout] to LOGIN.
 * - POS: [openPinChange] to PIN_CHANGE; [beginPinChange] to PIN_CHANGE_NEW (or RECOVERY_REQUIRED);
 *   [completePinChange] refreshes. [switchShop] (also on SHOP_SELECT) refreshes.
 * - RECOVERY_MOBILE, RECOVERY_OTP, RECOVERY_PIN_CREATE: no action enters them; [lock] keeps them.
 */
class MainViewModel(val app: AmbassadorApp) : ViewModel() {

    /**
     * Builds a MainViewModel bound to the application whatever class is asked for; the cast is
     * unchecked because T is erased at run time.
     */
    class Factory(private val app: AmbassadorApp) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(app) as T
    }

    /**
     * Internal rather than private, so code in this module that is handed this model can write it;
     * writes use update, which reapplies the copy to the latest value, so concurrent coroutines do
     * not drop each other's fields.
     */
    internal val mutable = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = mutable.asStateFlow()

    /** The device this installation enrols its PIN against, from business creation or sign-in. */
    var enrollmentDevice: DeviceView? = null

    // Collects the DAO's flows for the current shop; each refresh replaces it.
    private var observer: Job? = null

    // The product whose stock and movements are observed.
    private var selectedProductId: String? = null

    init {
        // Loading begins as soon as the model exists, so the first observed state picks the
        // opening stage.
        refresh()
    }

    // --- start, refresh and stages -------------------------------------------------------------

    fun refresh() {
        // Only one observer runs at a time: the old collection is cancelled first, so flows for a
        // previous shop or product stop writing state.
        observer?.cancel()
        observer = viewModelScope.launch {
            try {
                observe()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                fail(error, "load your shop")
            }
        }
    }

    /**
     * Decides the stage step by step and returns early at the first gate that fails; only a
     * signed-in, enrolled and unlocked session reaches the shop data and the long-running
     * collection.
     */
    private suspend fun observe() {
        val dao = app.database.dao()
        val context = app.session.userId?.let { dao.context(it) }
        // Stages the user reached by a step of signing in or onboarding are kept; only the first
        // load settles on the welcome or device set-up screen.
        if (context == null) return settle("LOGIN")
        // Checked after the context, so a signed-in user without a device enrolment goes to
        // set-up, not to the PIN prompt.
        if (app.security.enrollment() == null) return settle("DEVICE_SETUP")
        if (!app.security.isUnlocked()) {
            // The locked stage comes from AuthRecoveryState.lockEmission applied to the current
            // stage, the same rule lock() uses; busy is cleared here because no collector runs
            // after this return.
            mutable.update { it.copy(stage = AuthRecoveryState.lockEmission(it.stage), busy = false) }
            return
        }
        // The refresh on resume: a revoked device has been locked and sent to recovery.
        refreshDeviceSession()
        // Checked again because the session refresh above can lock the device; the stage it set is
        // left as it is.
        if (!app.security.isUnlocked()) return
        val authority = app.shopAuthority
        // The stored context is reconciled first, and the shop list and the restored active shop
        // both come from that reconciled copy.
        val reconciled = authority.reconcile(context)
        val shops = authority.authorizedShops(reconciled)
        val authorized = authority.restore(reconciled)
        // Without a tradable shop, the shop that was active stays on screen so its shift can close.
        val shop = authorized ?: authority.closeOnlyShop(context)
        val shopId = shop?.id.orEmpty()
        // Licence checks use the trusted clock, while the day boundary for sales below uses the
        // device clock.
        val now = app.trustedTime.now()
        val entitlement = dao.license()
        // For the start-up decision the licence counts as valid if it lets the owner trade in any
        // of the owner's shops; the active shop's own check is the collector's last argument.
        val licenseValid = dao.shopsNow(context.ownerId).any {
            app.licenseAuthority.canTrade(entitlement, context.ownerId, it.id, now)
        }
        // The first two flags are fixed to true because this line is reached only when signed in
        // and unlocked.
        val decision = StartupAuthority.evaluate(true, true, licenseValid, context.role, authorized != null)
        val product = selectedProductId?.let { dao.product(shopId, it) }
        val (current, history) = shifts(shop, context.userId)
        // Start of today in the device's zone, e.g. 14:30 local time gives 00:00 of that date as
        // an Instant, the lower bound for salesSince.
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // The flows are untyped here, so whoever reads the combined values depends on this order.
        // Without a selected product, a single zero and an empty list are emitted for stock and
        // movements so the array keeps its shape.
        val flows = arrayOf<Flow<*>>(
            if (product == null) flowOf(BigDecimal.ZERO) else dao.stock(shopId, product.id),
            dao.latestReceipt(shopId),
            dao.pendingCount(),
            dao.customers(shopId),
            dao.stockExceptions(shopId),
            dao.stockLevels(shopId),
            if (product == null) flowOf(emptyList<InventoryMovement>()) else dao.movements(shopId, product.id),
            dao.salesSince(shopId, today),
        )
        // collect suspends for as long as this observer lives. Owner, products, licence payment
        // and shifts are read once here, so they change only on the next refresh, while the flow
        // values update live.
        MainViewModelCombineFlow(flows).collect(
            MainViewModelRefreshCollector(
                this, decision.stage == "POS", shops, decision.stage, dao.owner(), reconciled, shop,
                dao.productsNow(shopId), product, entitlement, dao.latestLicensePayment(context.ownerId),
                current, history,
                shop != null && app.licenseAuthority.canTrade(entitlement, context.ownerId, shop.id, now),
            ),
        )
    }

    private fun settle(stage: String) {
        // busy is cleared because these early returns end observe with no collector, e.g. from
        // LOGIN_PIN a refresh with no context keeps LOGIN_PIN, while from LOADING it becomes
        // LOGIN.
        mutable.update { it.copy(stage = if (it.stage == "LOADING") stage else it.stage, busy = false) }
    }

    /**
     * With no shop, there is no current shift and the history is empty. Otherwise the user's open
     * session, if any, and every session in the shop's history are each summarised by the cashier.
     */
    private suspend fun shifts(shop: LocalShop?, userId: String): Pair<CashSummary?, List<CashSummary>> {
        shop ?: return null to emptyList()
        val current = app.cashier.current(shop.id, userId)?.let { app.cashier.summary(it) }
        return current to app.cashier.history(shop.id).map { app.cashier.summary(it) }
    }

    // --- sign-in -------------------------------------------------------------------------------

    fun continueWithMobile(mobile: String) {
        // An invalid number only sets the message; the stage and the PIN pad are left as they
        // were.
        if (!MobileNumbers.valid(mobile)) {
            mutable.update { it.copy(message = ENTER_MOBILE) }
            return
        }
        // The mobile is trimmed and the PIN pad reset, so digits typed for a previous number never
        // carry over.
        mutable.update { it.copy(stage = "LOGIN_PIN", signInMobile = mobile.trim(), signIn = PinEntry(), message = "") }
    }

    fun backToMobile() {
        mutable.update { it.copy(stage = "LOGIN", signIn = PinEntry(), message = "") }
    }

    fun pinDigit(digit: Char) {
        mutable.update { it.copy(signIn = PinEntryMachine.digit(it.signIn, digit, Instant.now())) }
    }

    fun pinBackspace() {
        mutable.update { it.copy(signIn = PinEntryMachine.backspace(it.signIn)) }
    }

    /** Signs in with the mobile and PIN as both typed on one form. */
    fun signIn(mobile: String, pin: String) {
        // Both values are written to state first because signInWithPin reads them back from
        // state.value.
        mutable.update { it.copy(signInMobile = mobile.trim(), signIn = it.signIn.copy(digits = pin)) }
        signInWithPin()
    }

    fun signInWithPin() {
        val entry = state.value.signIn
        // A locked prompt shows its countdown and sends nothing.
        if (PinEntryMachine.isLocked(entry, Instant.now())) return
        // Mobile and PIN are captured before the work is launched, so typing during the request
        // cannot change what is sent.
        val mobile = state.value.signInMobile
        val pin = entry.digits
        act("sign in") {
            val chars = pin.toCharArray()
            try {
                app.onboarding.signInWithPin(mobile, chars)
            } catch (error: PinSignInException) {
                val failure = error.failure
                val now = Instant.now()
                // WrongPin records a failed attempt, Locked starts the server's retry countdown
                // and any other failure only shows its message; the same text also goes to the
                // screen message through merchantMessage.
                mutable.update {
                    it.copy(
                        message = Presentation.merchantMessage(failure.message).orEmpty(),
                        signIn = when (failure) {
                            is PinSignInFailure.WrongPin -> PinEntryMachine.failed(it.signIn, now, failure.message)
                            is PinSignInFailure.Locked ->
                                PinEntryMachine.serverLocked(it.signIn, now, failure.retryAfterSeconds, failure.message)
                            else -> PinEntryMachine.errored(it.signIn, failure.message)
                        },
                    )
                }
                // Leaving the block here skips routing; act still clears busy in its finally.
                return@act
            } finally {
                // Runs on success and on every failure, so the PIN copy never outlives the call.
                chars.fill('\u0000')
            }
            mutable.update { it.copy(signIn = PinEntryMachine.succeeded()) }
            // Asked only after a successful sign-in, so the route reflects the account that was
            // just signed in.
            when (app.onboarding.routeAfterSignIn()) {
                // No business yet, or one left unfinished: the business form, with this mobile.
                OnboardingRepository.Route.NEW_OWNER, OnboardingRepository.Route.INCOMPLETE_AUTHORITY ->
                    mutable.update { it.copy(stage = "ONBOARDING", onboardingMobile = mobile) }
                OnboardingRepository.Route.EXISTING_AUTHORITY -> {
                    // A missing user id or context throws, which act reports as the "sign in"
                    // failure.
                    val context = checkNotNull(app.database.dao().context(checkNotNull(app.session.userId)))
                    enrollmentDevice = app.onboarding.resolveDevice(context)
                    // The sign-in PIN becomes this device's PIN.
                    enrollWithSignInPin(pin)
                    // LOADING lets the refresh choose the next stage; otherwise settle would keep
                    // LOGIN_PIN.
                    mutable.update { it.copy(stage = "LOADING") }
                    refresh()
                }
            }
        }
    }

    /** Online re-authentication with the PIN, for a session the server no longer accepts. */
    fun reauthenticate(pin: String) {
        act("confirm your PIN") {
            // Without a known mobile the action fails with ENTER_MOBILE and nothing is sent.
            val mobile = checkNotNull(unlockMobile()) { ENTER_MOBILE }
            val chars = pin.toCharArray()
            val result = try {
                // The PIN check runs on the Default dispatcher, off the main thread, and the
                // result is handled back on the model's scope.
                withContext(Dispatchers.Default) { app.security.unlockOnline(chars, mobile) }
            } finally {
                chars.fill('\u0000')
            }
            unlocked(result)
        }
    }

    /** Unlocks the device with its PIN, online when the mobile is known, else on the device. */
    fun unlock(pin: String) {
        act("unlock") {
            // A null mobile means the PIN is checked on the device only.
            val mobile = unlockMobile()
            val chars = pin.toCharArray()
            val result = try {
                withContext(Dispatchers.Default) {
                    if (mobile == null) app.security.unlock(chars) else app.security.unlockOnline(chars, mobile)
                }
            } finally {
                chars.fill('\u0000')
            }
            unlocked(result)
        }
    }

    /**
     * AuthStages picks the mobile from the session's sign-in mobile, the current role and the
     * owner's primary mobile.
     */
    private fun unlockMobile(): String? =
        AuthStages.unlockMobile(app.session.signInMobile, state.value.context?.role, state.value.owner?.primaryMobile)

    // The device's own failed-attempt policy counts wrong PINs, so the prompt only clears here.
    private fun unlocked(result: UnlockResult) {
        when (result) {
            is UnlockResult.Ready -> {
                // A successful unlock clears any lockout and the PIN pad, then LOADING lets the
                // refresh pick the stage.
                mutable.update { it.copy(stage = "LOADING", lockoutUntil = null, signIn = PinEntryMachine.succeeded()) }
                refresh()
            }
            // Only the message and the pad's error change; the stage stays, so the user can try
            // again.
            UnlockResult.Incorrect -> mutable.update {
                it.copy(message = WRONG_PIN, signIn = PinEntryMachine.errored(it.signIn, WRONG_PIN))
            }
            is UnlockResult.Locked -> {
                // The lock's end time is turned into seconds left, so a device lockout is worded
                // the same way as a server one.
                val seconds = PinEntryMachine.remainingSeconds(result.until, Instant.now())
                val message = PinSignInFailure.Locked(seconds).message
                mutable.update {
                    it.copy(
                        message = message,
                        lockoutUntil = result.until,
                        signIn = it.signIn.copy(digits = "", lockedUntil = result.until, message = message),
                    )
                }
            }
            // Only the stage changes; the message and the pad are left as they were.
            UnlockResult.RecoveryRequired -> mutable.update { it.copy(stage = "RECOVERY_REQUIRED") }
        }
    }

    fun forgotPin() {
        // Without a typed mobile, the one this device is signed in with is the one whose PIN to reset.
        mutable.update { it.copy(stage = "FORGOT_PIN", signInMobile = it.signInMobile.ifBlank { app.session.signInMobile.orEmpty() }, message = "") }
    }

    fun leaveForgotPin() {
        // Locked means a device PIN exists but the session is not unlocked. Then the PIN prompt
        // follows; otherwise LOGIN_PIN when a mobile was typed, else LOGIN.
        val locked = app.security.enrollment() != null && !app.security.isUnlocked()
        mutable.update {
            it.copy(stage = if (locked) "PIN" else if (it.signInMobile.isBlank()) "LOGIN" else "LOGIN_PIN", message = "")
        }
    }

    fun lock() {
        // The device is locked before the state changes, and the pad is emptied so no typed digits
        // remain on the next prompt.
        app.security.lock()
        mutable.update { it.copy(stage = AuthRecoveryState.lockEmission(it.stage), signIn = PinEntry()) }
    }

    fun logout() {
        // The observer is stopped first, so no collected value lands after the reset.
        observer?.cancel()
        app.security.logout()
        enrollmentDevice = null
        selectedProductId = null
        // The state is replaced, not copied, which drops the cart, reports and every other field;
        // only the mobile the session still holds after logout is carried over.
        mutable.value = PosUiState(stage = "LOGIN", signInMobile = app.session.signInMobile.orEmpty())
    }

    // --- onboarding and mobile verification ----------------------------------------------------

    fun startBusiness(mobile: String, businessName: String, shopName: String) {
        // The typed values are kept in state so continueDifferentBusiness can send them again with
        // the collision token.
        mutable.update {
            it.copy(
                stage = "ONBOARDING", onboardingMobile = mobile, onboardingBusinessName = businessName,
                onboardingShopName = shopName,
            )
        }
        onboard(mobile, businessName, shopName, null)
    }

    fun continueDifferentBusiness() {
        val s = state.value
        // Sends the fields saved by startBusiness, now with the token from the 409 response.
        onboard(s.onboardingMobile, s.onboardingBusinessName, s.onboardingShopName, s.collisionContinuationToken)
    }

    private fun onboard(mobile: String, businessName: String, shopName: String, continuationToken: String?) {
        act("create your business") {
            try {
                // Only the device from the pair is kept; PIN set-up enrols against it.
                val (_, device) = app.onboarding.createFrictionlessOwner(mobile, businessName, shopName, continuationToken)
                enrollmentDevice = device
                // Called on success here, and also when the user backs out of a collision.
                app.onboarding.onboardingConverged()
                mutable.update {
                    it.copy(
                        stage = "DEVICE_SETUP", collisionShopName = "", collisionContinuationToken = null,
                        claimStatus = app.session.mobileClaimStatus,
                    )
                }
            } catch (error: HttpException) {
                // Any HTTP error other than the BUSINESS_EXISTS conflict is rethrown for act to
                // report.
                val (existing, token) = collision(error) ?: throw error
                mutable.update {
                    it.copy(stage = "ONBOARDING_COLLISION", collisionShopName = existing, collisionContinuationToken = token)
                }
            }
        }
    }

    // A 409 BUSINESS_EXISTS names the shop this mobile already owns and a token to go on anyway.
    private fun collision(error: HttpException): Pair<String, String?>? {
        if (error.code() != 409) return null
        // Reading the body may throw or give null; either case counts as no collision.
        val body = runCatching { error.response()?.errorBody()?.string() }.getOrNull() ?: return null
        val json = runCatching { Moshi.Builder().build().adapter(Map::class.java).fromJson(body) }.getOrNull()
        if (json?.get("code") != "BUSINESS_EXISTS") return null
        // E.g. a body with code BUSINESS_EXISTS, existingShopName "Shop A" and no
        // continuationToken gives ("Shop A", null); a missing name becomes an empty string.
        return (json["existingShopName"] as? String).orEmpty() to json["continuationToken"] as? String
    }

    fun backToWelcome() {
        // The abandoned attempt is dropped, so the next business starts from what is typed then.
        app.onboarding.onboardingConverged()
        mutable.update { it.copy(stage = "LOGIN", collisionShopName = "", collisionContinuationToken = null, message = "") }
    }

    fun unverifiedRecoveryGuidance() {
        // As going back to welcome, the left attempt is dropped.
        app.onboarding.onboardingConverged()
        mutable.update {
            // The forgot-PIN flow gets the mobile typed for onboarding, and the collision data is
            // cleared.
            it.copy(
                stage = "FORGOT_PIN", signInMobile = it.onboardingMobile, collisionShopName = "",
                collisionContinuationToken = null, message = "",
            )
        }
    }

    fun setup() {
        act("set up this device") {
            if (enrollmentDevice == null) {
                // Set-up resumed after a restart: the device is registered again for its tokens.
                val context = checkNotNull(app.database.dao().context(checkNotNull(app.session.userId)))
                enrollmentDevice = app.onboarding.resolveDevice(context)
            }
            // The stage moves on only after the device is known, because a failed lookup throws
            // before this line.
            mutable.update { it.copy(stage = "PIN_CREATE", signIn = PinEntry()) }
        }
    }

    fun openMobileVerification() {
        mutable.update {
            // Claim status and challenge are read from the session and the repository when the
            // screen opens, not cached from before.
            it.copy(
                stage = "MOBILE_VERIFICATION", message = "", claimStatus = app.session.mobileClaimStatus,
                mobileChallenge = app.onboarding.mobileChallenge(),
            )
        }
    }

    fun requestMobileVerification() {
        act("send the code") {
            val challenge = app.onboarding.requestMobileVerification()
            mutable.update { it.copy(mobileChallenge = challenge) }
        }
    }

    fun completeMobileVerification(code: String) {
        act("verify your mobile") {
            // Failed or not, the screen's challenge is the one the repository still holds.
            val claim = try {
                app.onboarding.completeMobileVerification(code.trim())
            } finally {
                mutable.update { it.copy(mobileChallenge = app.onboarding.mobileChallenge()) }
            }
            // Reached only when verification succeeds; the message is the label for the new claim
            // status.
            mutable.update { it.copy(claimStatus = claim.status, message = OnboardingRepository.claimLabel(claim.status)) }
        }
    }

    fun refreshClaim() {
        act("check your mobile") {
            val claim = app.onboarding.refreshMobileClaim()
            // Also refreshes the challenge, as the repository may have changed it with the claim.
            mutable.update { it.copy(claimStatus = claim.status, mobileChallenge = app.onboarding.mobileChallenge()) }
        }
    }

    fun leaveMobileVerification() {
        // LOADING lets the refresh route back to device set-up or onward, as the current session
        // allows.
        mutable.update { it.copy(stage = "LOADING", message = "") }
        refresh()
    }

    // --- device PIN and PIN change -------------------------------------------------------------

    fun enrollPin() {
        // The PIN comes from the pad in state, not from a parameter.
        val pin = state.value.signIn.digits
        val problem = policyMessage(pin)
        if (problem != null) {
            mutable.update { it.copy(message = problem, signIn = PinEntryMachine.errored(it.signIn, problem)) }
            return
        }
        // The pad is cleared before enrolment starts, so the PIN stays only in the local value.
        mutable.update { it.copy(signIn = PinEntry()) }
        // Runs without act, so neither busy nor the generic failure message is set here.
        viewModelScope.launch { enrollPin(pin) }
    }

    /**
     * VALID gives null, which callers read as go ahead; the when has no else, so a new
     * PinValidation value must get its own message before this compiles.
     */
    private fun policyMessage(pin: String): String? = when (PinPolicy.validate(pin.toCharArray())) {
        PinValidation.VALID -> null
        PinValidation.INVALID_FORMAT -> "Enter a 6-digit PIN."
        PinValidation.WEAK -> "Choose a PIN that isn't one digit repeated or a simple sequence."
    }

    fun openPinChange() {
        mutable.update { it.copy(stage = "PIN_CHANGE", message = "") }
    }

    fun beginPinChange(currentPin: String) {
        // BeginPinChange is given this model and does the check and the stage change itself,
        // inside act's busy and failure handling.
        act("check your PIN") { BeginPinChange(this, currentPin).run() }
    }

    fun completePinChange(newPin: String) {
        // The new PIN is checked locally first, so a weak or badly formed PIN never reaches the
        // network.
        val problem = policyMessage(newPin)
        if (problem != null) {
            mutable.update { it.copy(message = problem) }
            return
        }
        act("change your PIN") { CompletePinChange(this, newPin).run() }
    }

    // --- shops, catalogue, customers -----------------------------------------------------------

    fun switchShop(shopId: String) {
        act("switch shop") {
            // Needs a signed-in context; the switch is made first and the refresh then observes
            // the new shop.
            app.shopAuthority.switch(checkNotNull(state.value.context) { SIGN_IN_FIRST }, shopId)
            refresh()
        }
    }

    fun selectProduct(product: LocalProduct) {
        // The id is kept for refresh, which observes this product's stock and movements; the
        // product shows at once, before the refreshed flows arrive.
        selectedProductId = product.id
        mutable.update { it.copy(product = product) }
        refresh()
    }

    fun refreshCatalogue() {
        act("update the catalogue") {
            // Needs an active shop, and the refresh after it reloads the catalogue snapshot.
            app.catalogue.refresh(checkNotNull(state.value.shop) { CHOOSE_SHOP }.id, deviceId())
            refresh()
        }
    }

    fun createProduct(name: String, sellingPrice: String, costPrice: String, openingStock: String) {
        act("add the product") {
            // trading() fails with a sign-in or choose-shop message before anything is sent.
            val (_, shop, context) = trading()
            val device = deviceId()
            // Prices are parsed as BigDecimal and sent in plain form, e.g. " 1.50 " gives "1.50"
            // and "1E+2" gives "100"; a blank cost becomes 0 and a non-number throws, which act
            // reports.
            val request = ProductRequest(
                name.trim(), BigDecimal(sellingPrice.trim()).toPlainString(),
                BigDecimal(costPrice.trim().ifBlank { "0" }).toPlainString(),
            )
            val created = app.catalogue.createProduct(shop.id, device, request)
            // Blank opening stock becomes null; zero and negative amounts are skipped, so only a
            // positive count adds stock.
            val opening = openingStock.trim().ifBlank { null }?.let(::BigDecimal)
            if (opening != null && opening > BigDecimal.ZERO) {
                app.catalogue.addOpeningStock(shop.id, created.id, device, opening, context.userId)
            }
            refresh()
        }
    }

    fun updateProductPrice(product: LocalProduct, sellingPrice: String) {
        act("change the price") {
            // Only the price changes; name, cost, barcode, SKU and status are sent as the product
            // holds them.
            val request = ProductRequest(
                product.name, BigDecimal(sellingPrice.trim()).toPlainString(), product.costPrice.toPlainString(),
                product.barcode, product.sku, product.status,
            )
            app.catalogue.updateProduct(product.shopId, product.id, deviceId(), request)
            refresh()
        }
    }

    fun copyProduct(product: LocalProduct, destinationShopIds: List<String>) {
        act("copy the product") {
            val result = app.catalogue.copyProduct(ownerId(), product, destinationShopIds)
            // The result is stored so the screen can show how the copy went in each destination
            // shop.
            mutable.update { it.copy(copyResult = result) }
        }
    }

    fun copyCustomer(customer: LocalCustomer, destinationShopIds: List<String>) {
        act("copy the customer") {
            val result = app.catalogue.copyCustomer(ownerId(), customer, destinationShopIds)
            mutable.update { it.copy(copyResult = result) }
        }
    }

    fun saveCustomer(existing: LocalCustomer?, name: String, mobile: String, email: String, notes: String) {
        act("save the customer") {
            // Blank email and notes become null, while name and mobile are sent trimmed even when
            // blank.
            val request = CustomerRequest(
                name.trim(), mobile.trim(), email.trim().ifBlank { null }, notes.trim().ifBlank { null },
            )
            if (existing == null) {
                app.catalogue.createCustomer(checkNotNull(state.value.shop) { CHOOSE_SHOP }.id, deviceId(), request)
            } else {
                // An existing customer keeps its status and its own shop, not the active one.
                app.catalogue.updateCustomer(existing.shopId, existing.id, deviceId(), request.copy(status = existing.status))
            }
        }
    }

    // --- staff ---------------------------------------------------------------------------------

    fun loadAssignments() {
        act("load your staff") { reloadAssignments() }
    }

    fun assignKeeper(shopId: String, mobile: String, displayName: String) {
        act("give access") {
            app.staff.assign(ownerId(), shopId, mobile.trim(), displayName.trim())
            reloadAssignments()
        }
    }

    fun revokeAssignment(assignmentId: String) {
        act("remove access") {
            app.staff.revoke(ownerId(), assignmentId)
            reloadAssignments()
        }
    }

    private suspend fun reloadAssignments() {
        // The whole list is fetched again after every change, so the screen never patches it
        // locally.
        val assignments = app.staff.assignments(ownerId())
        mutable.update { it.copy(assignments = assignments) }
    }

    // --- the cart and the sale -----------------------------------------------------------------

    private fun cart(change: (Cart) -> Cart) {
        // Cart edits are pure Checkout functions applied to the latest state, so the rules sit
        // there and this model only stores the result.
        mutable.update { it.copy(checkout = it.checkout.copy(cart = change(it.checkout.cart))) }
    }

    private fun checkout(change: (CheckoutState) -> CheckoutState) {
        mutable.update { it.copy(checkout = change(it.checkout)) }
    }

    fun addToCart(product: LocalProduct) {
        // The known stock level goes with the product and may be null when no level is observed
        // for it.
        val available = state.value.stockLevels[product.id]
        cart { Checkout.add(it, product, available) }
    }

    fun addCustomItem(name: String, price: String) = cart { Checkout.addCustom(it, name, price) }

    fun stepLine(lineId: String, delta: Int) = cart { Checkout.step(it, lineId, delta) }

    fun setLineQuantity(lineId: String, quantity: String) = cart { Checkout.setQuantity(it, lineId, quantity) }

    fun setLineDiscount(lineId: String, amount: String) = cart { Checkout.setLineDiscount(it, lineId, amount) }

    fun setOrderDiscount(kind: DiscountKind, value: String) = cart { Checkout.setDiscount(it, kind, value) }

    fun setCartNote(note: String) = cart { Checkout.setNote(it, note) }

    fun setCartCustomer(customerId: String?) = cart { Checkout.setCustomer(it, customerId) }

    /**
     * Empties the cart and any void prompt but keeps the last completed sale.
     */
    fun clearCart() = checkout { CheckoutState(completed = it.completed) }

    fun beginVoid(lineId: String) = checkout { Checkout.beginVoid(it, lineId) }

    fun cancelVoid() = checkout { Checkout.cancelVoid(it) }

    fun voidDigit(digit: Char) = checkout { Checkout.voidDigit(it, digit, Instant.now()) }

    fun voidBackspace() = checkout { Checkout.voidBackspace(it) }

    /** Verifies the typed PIN (online for the signed-in mobile) and voids the line if its role may. */
    fun confirmVoid() {
        // A missing void prompt or a locked or incomplete entry returns without sending anything.
        val prompt = state.value.checkout.voiding ?: return
        if (!Checkout.canConfirmVoid(state.value.checkout, Instant.now())) return
        act("void the line") {
            val chars = prompt.entry.digits.toCharArray()
            val verification = try {
                // The verifier gets this model, the PIN and the mobile for an online check, or
                // null when no mobile is known.
                withContext(Dispatchers.Default) { ConfirmVoidVerification(this@MainViewModel, chars, unlockMobile()).run() }
            } finally {
                chars.fill('\u0000')
            }
            // Checkout.resolveVoid decides from the verification whether a line is voided and what
            // the prompt shows next.
            val resolution = Checkout.resolveVoid(state.value.checkout, verification, Instant.now())
            resolution.voided?.let { voided ->
                val (_, shop, context) = trading()
                // Recorded only when a line was actually voided, and only with an owner, shop and
                // context present.
                app.sales.recordVoid(shop, context, voided)
            }
            // A verification that needs recovery also sends the user to RECOVERY_REQUIRED.
            mutable.update {
                it.copy(
                    checkout = resolution.checkout,
                    stage = if (verification == VoidVerification.RecoveryRequired) "RECOVERY_REQUIRED" else it.stage,
                )
            }
        }
    }

    /** Takes the payment and completes the sale; the first blocker the checkout rules find is shown. */
    fun completeCheckout(method: PaymentMethod, tendered: String) {
        val s = state.value
        val cart = s.checkout.cart
        // The shift counts as open only when the current session's status is exactly "OPEN".
        val blocker = Checkout.blocker(cart, method, tendered, s.currentShift?.session?.status == "OPEN")
        if (blocker != null) {
            mutable.update { it.copy(message = blocker) }
            return
        }
        act("complete the sale") {
            val (owner, shop, context) = trading()
            // Tender is parsed only for methods that take it; an unparseable amount becomes null.
            val amount = if (method.takesTender) tendered.trim().toBigDecimalOrNull() else null
            val done = app.sales.completeSale(owner, shop, context, Checkout.order(cart), SaleTender(method, amount))
            // A new checkout holding only the completed sale replaces the cart, then the refresh
            // reloads stock and sales.
            mutable.update { it.copy(checkout = CheckoutState(completed = done)) }
            refresh()
        }
    }

    /**
     * Unlike clearCart, this also drops the completed sale.
     */
    fun newSale() = checkout { CheckoutState() }

    fun shareReceipt() {
        act("share the receipt") {
            val s = state.value
            val completed = s.checkout.completed
            // The completed sale's receipt wins, else the latest stored one; with neither the
            // action fails with that message.
            val body = checkNotNull(completed?.receiptBody ?: s.receipt?.body) { "There is no receipt to share yet." }
            val number = completed?.receiptNumber ?: s.receipt?.receiptNumber
            share("$number.txt", body.toByteArray(), "text/plain")
        }
    }

    // Files are written under the cache folder @xml/report_paths names and handed over through
    // the FileProvider.
    private suspend fun share(filename: String, bytes: ByteArray, type: String) {
        // Every share writes into the same "reports" folder under the cache, replacing a file of
        // the same name.
        val file = File(File(app.cacheDir, "reports"), filename)
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        // FileProvider throws unless this authority and the file's folder match the provider's
        // configuration.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is started from app, so it carries FLAG_ACTIVITY_NEW_TASK, which Android
        // needs when starting from a non-Activity context.
        app.startActivity(Intent.createChooser(send, filename).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun sync() {
        // Only queues the background sync; nothing here waits for it.
        SyncWorker.enqueue(app)
    }

    // --- shift ---------------------------------------------------------------------------------

    fun openShift(openingFloat: String) {
        act("start your shift") {
            val (owner, shop, context) = trading()
            // The float is parsed as BigDecimal, so a non-number throws and act reports it.
            app.cashier.open(owner, shop, context, BigDecimal(openingFloat.trim()))
            refresh()
        }
    }

    fun cashMovement(type: String, amount: String, reason: String, note: String) {
        act("record the cash") {
            val (owner, shop, context) = trading()
            app.cashier.movement(owner, shop, context, type, BigDecimal(amount.trim()), reason, note)
            refresh()
        }
    }

    fun closeShift(countedCash: String, reason: String, note: String) {
        act("close your shift") {
            val (owner, shop, context) = trading()
            // A blank reason is sent as null, while the note is sent as typed.
            app.cashier.close(owner, shop, context, BigDecimal(countedCash.trim()), reason.ifBlank { null }, note)
            refresh()
        }
    }

    // --- stock ---------------------------------------------------------------------------------

    fun addStock(product: LocalProduct, quantity: String) =
        stockOperation(product, StockOperation.RECEIPT, quantity, null, "")

    fun stockOperation(product: LocalProduct, kind: StockOperation, quantity: String, reason: String?, note: String) {
        act("record the stock") {
            val (owner, shop, context) = trading()
            // The transfer argument is always null here, and no refresh follows.
            app.inventory.operate(BigDecimal(quantity.trim()), null, note, kind, reason, owner, shop, product, context)
        }
    }

    /** Counts the stock on this device; the count syncs through the outbox with the stock operations. */
    fun countStock(product: LocalProduct, counted: String, note: String) {
        act("count the stock") {
            val (owner, shop, context) = trading()
            val result = app.inventory.countStock(BigDecimal(counted.trim()), note, owner, shop, product, context)
            // Quantity.display formats the stock after the count for the message.
            mutable.update { it.copy(message = "Count saved. Stock is now ${Quantity.display(result.after)}.") }
            // Sync is queued at once so the count leaves the outbox soon.
            SyncWorker.enqueue(app)
        }
    }

    fun acknowledgeException(exception: StockException) {
        act("acknowledge the stock issue") { app.inventory.acknowledge(exception.shopId, exception.id) }
    }

    fun resolveException(exception: StockException, note: String) {
        act("resolve the stock issue") {
            // A blank note is sent as null; the second argument is always null here.
            app.inventory.resolve(exception.shopId, exception.id, null, note.ifBlank { null })
        }
    }

    // --- licensing -----------------------------------------------------------------------------

    fun refreshLicense() {
        act("refresh your licence") {
            // A null shopId refreshes the owner's entitlement for no particular shop; the refresh
            // then re-evaluates trading.
            app.licensing.refreshEntitlement(ownerId(), shopId = null)
            refresh()
        }
    }

    fun loadQuote() {
        act("get a renewal quote") {
            val quote = app.licensing.quote(ownerId())
            mutable.update { it.copy(quote = quote) }
        }
    }

    fun payEcoCash(payerMobile: String) {
        act("start the EcoCash payment") {
            val owner = ownerId()
            // A quote already on screen is reused; otherwise one is fetched and stored, so the
            // panel shows what is paid for.
            val quote = state.value.quote ?: app.licensing.quote(owner).also { q -> mutable.update { it.copy(quote = q) } }
            val payment = app.licensing.initiateEcoCash(owner, quote.id, payerMobile.trim())
            mutable.update { it.copy(licensePayment = payment) }
        }
    }

    fun refreshPayment() {
        act("check the payment") {
            val owner = ownerId()
            // A paid renewal is verified against a shop of this business.
            val shopId = state.value.shop?.id ?: checkNotNull(app.database.dao().shop()) { CHOOSE_SHOP }.id
            // Without a payment in state, a pending one is looked up; otherwise the known payment
            // is refreshed.
            val paymentId = state.value.licensePayment?.id
            val payment = if (paymentId == null) {
                app.licensing.recoverPending(owner, shopId)
            } else {
                app.licensing.refreshPayment(owner, paymentId, shopId)
            }
            mutable.update { it.copy(licensePayment = payment) }
            // Only a SUCCESSFUL status triggers a refresh, so the new licence is read and the
            // stage can change.
            if (payment?.status == "SUCCESSFUL") refresh()
        }
    }

    // --- action centre and support -------------------------------------------------------------

    fun loadActionCentre() {
        act("load your actions") {
            val snapshot = app.actionSupport.refresh()
            mutable.update { it.copy(actionCentre = snapshot) }
        }
    }

    fun openAction(action: ActionRequestView) {
        act("open the action") {
            val viewed = app.actionSupport.viewed(action)
            // Opening an action drops any conversation that belonged to the previous one.
            mutable.update { it.copy(selectedAction = viewed, supportConversation = null) }
        }
    }

    fun closeAction() {
        mutable.update { it.copy(selectedAction = null, supportConversation = null) }
        // The list is reloaded after closing, so changes made inside the action show.
        loadActionCentre()
    }

    fun startAction(action: ActionRequestView) {
        act("start the action") {
            val started = app.actionSupport.started(action)
            mutable.update { it.copy(selectedAction = started) }
        }
    }

    fun needHelp(action: ActionRequestView) {
        act("ask for help") {
            val conversation = app.actionSupport.needHelp(action)
            mutable.update { it.copy(supportConversation = conversation) }
        }
    }

    fun sendSupport(message: String) = support("send your message") { app.actionSupport.send(it, message) }

    fun refreshSupport() = support("refresh the conversation") { app.actionSupport.conversation(it) }

    fun retrySupport() = support("retry") { app.actionSupport.retry(it) }

    fun talkToPerson() = support("reach a person") { app.actionSupport.talkToPerson(it) }

    /**
     * Support calls need an open conversation; its id goes to the call and the returned
     * conversation replaces the one in state.
     */
    private fun support(action: String, call: suspend (String) -> SupportConversationView) {
        act(action) {
            val id = checkNotNull(state.value.supportConversation) { "Open the conversation first." }.id
            val conversation = call(id)
            mutable.update { it.copy(supportConversation = conversation) }
        }
    }

    // --- reports -------------------------------------------------------------------------------

    fun loadReports(selection: ReportSelection) {
        act("load the report") { report(selection) }
    }

    fun loadCustomReports(fromDate: String, toDate: String) {
        // The custom range keeps the shop filter of the current selection.
        act("load the report") { report(ReportSelection.custom(fromDate, toDate, state.value.reportSelection.shopId)) }
    }

    private suspend fun report(selection: ReportSelection) {
        // The selection is stored before loading, so later pages and exports use it even when the
        // load fails.
        mutable.update { it.copy(reportSelection = selection) }
        // The report covers every shop in state, with the selection doing the narrowing.
        val report = app.reports.load(ownerId(), state.value.shops.map { it.id }, selection)
        mutable.update { it.copy(report = report) }
    }

    fun moreReportSales() {
        act("load more sales") {
            val s = state.value
            val current = checkNotNull(s.report) { "Load the report first." }
            // Needs a loaded report and extends it with the next sales for the same selection.
            val report = app.reports.moreSales(ownerId(), s.shops.map { it.id }, s.reportSelection, current)
            mutable.update { it.copy(report = report) }
        }
    }

    fun exportReport(type: String) {
        act("export the report") {
            val export = app.reports.export(type, state.value.reportSelection)
            share(export.filename, export.bytes, "text/csv")
        }
    }

    // --- shared --------------------------------------------------------------------------------

    /**
     * Runs [block] as one user action: busy while it runs, and a failure shown as the merchant's
     * message for [action].
     */
    private fun act(action: String, block: suspend () -> Unit) {
        // busy and the cleared message are set synchronously, before the coroutine starts.
        mutable.update { it.copy(busy = true, message = "") }
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                fail(error, action)
            } finally {
                // busy is cleared on success, failure and cancellation alike.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    private fun fail(error: Throwable, action: String) {
        // OnlineFailure.describe words the error for the action, and merchantMessage turns it into
        // screen text, empty when it gives null.
        val message = Presentation.merchantMessage(OnlineFailure.describe(error, action)).orEmpty()
        mutable.update { it.copy(busy = false, message = message) }
    }

    /**
     * The context's owner wins; the owner record is the fallback before context is loaded.
     */
    private fun ownerId(): String =
        checkNotNull(state.value.context?.ownerId ?: state.value.owner?.id) { SIGN_IN_FIRST }

    /**
     * Every trading action needs all three, and the first one missing names what to do.
     */
    private fun trading(): Triple<LocalOwner, LocalShop, OperatingContext> {
        val s = state.value
        return Triple(
            checkNotNull(s.owner) { SIGN_IN_FIRST },
            checkNotNull(s.shop) { CHOOSE_SHOP },
            checkNotNull(s.context) { SIGN_IN_FIRST },
        )
    }

    /**
     * The context's device id wins; otherwise the registered device in the database, and with
     * neither the action fails.
     */
    private suspend fun deviceId(): String =
        checkNotNull(state.value.context?.deviceId ?: app.database.dao().device()?.registeredDeviceId) {
            "Device is not registered"
        }

    private companion object {
        const val ENTER_MOBILE = "Enter a Zimbabwe mobile number."
        const val SIGN_IN_FIRST = "Sign in first."
        const val CHOOSE_SHOP = "Choose a shop first."
        val WRONG_PIN = PinSignInFailure.WrongPin(null).message
    }
}
