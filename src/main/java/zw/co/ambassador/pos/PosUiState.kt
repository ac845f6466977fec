/*
 * Holds, in one immutable value, everything a point-of-sale screen shows: the stage, busy flag and
 * message, the signed-in owner and shop, catalogue, customers and stock, checkout and receipt,
 * licensing, shifts, reports, onboarding and sign-in input, and support threads. Every property
 * has a default, so an argument-free construction gives a starting state of stage "LOADING", not
 * busy, empty lists and maps, zero stock and commerce allowed. As a data class, a change is made
 * through copy, which yields a new instance and leaves the old one as it was.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal
import java.time.Instant
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LicenseEntitlement
import zw.co.ambassador.pos.data.LicensePayment
import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.Receipt
import zw.co.ambassador.pos.data.Sale
import zw.co.ambassador.pos.data.StockException
import zw.co.ambassador.pos.domain.ActionCentreSnapshot
import zw.co.ambassador.pos.domain.BusinessReport
import zw.co.ambassador.pos.domain.CashSummary
import zw.co.ambassador.pos.domain.ReportSelection
import zw.co.ambassador.pos.network.ActionRequestView
import zw.co.ambassador.pos.network.AssignmentView
import zw.co.ambassador.pos.network.CopyResult
import zw.co.ambassador.pos.network.RenewalQuote
import zw.co.ambassador.pos.network.SupportConversationView
import zw.co.ambassador.pos.security.SecureSessionStore

/**
 * Equality covers every property, so two states differ as soon as any one field differs. The stage
 * is a plain String, so the type does not restrict which values it can hold. A null in a nullable
 * field means that part has nothing loaded or chosen. The stockLevels map has String keys and
 * BigDecimal amounts.
 */
data class PosUiState(
    val stage: String = "LOADING",
    val busy: Boolean = false,
    val message: String = "",
    val owner: LocalOwner? = null,
    val context: OperatingContext? = null,
    val shops: List<LocalShop> = emptyList(),
    val shop: LocalShop? = null,
    val products: List<LocalProduct> = emptyList(),
    val product: LocalProduct? = null,
    val customers: List<LocalCustomer> = emptyList(),
    val exceptions: List<StockException> = emptyList(),
    val movements: List<InventoryMovement> = emptyList(),
    val entitlement: LicenseEntitlement? = null,
    val stock: BigDecimal = BigDecimal.ZERO,
    val stockLevels: Map<String, BigDecimal> = emptyMap(),
    val receipt: Receipt? = null,
    val pending: Int = 0,
    val quote: RenewalQuote? = null,
    val licensePayment: LicensePayment? = null,
    val assignments: List<AssignmentView> = emptyList(),
    val copyResult: CopyResult? = null,
    val lockoutUntil: Instant? = null,
    val currentShift: CashSummary? = null,
    val shiftHistory: List<CashSummary> = emptyList(),
    val commerceAllowed: Boolean = true,
    val report: BusinessReport? = null,
    val reportSelection: ReportSelection = ReportSelection(),
    val onboardingMobile: String = "",
    val onboardingBusinessName: String = "",
    val onboardingShopName: String = "",
    val collisionShopName: String = "",
    val collisionContinuationToken: String? = null,
    val claimStatus: String? = null,
    val mobileChallenge: SecureSessionStore.MobileChallenge? = null,
    val actionCentre: ActionCentreSnapshot? = null,
    val selectedAction: ActionRequestView? = null,
    val supportConversation: SupportConversationView? = null,
    val checkout: CheckoutState = CheckoutState(),
    val todaySales: List<Sale> = emptyList(),
    val signInMobile: String = "",
    val signIn: PinEntry = PinEntry()
)
