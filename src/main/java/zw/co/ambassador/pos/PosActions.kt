package zw.co.ambassador.pos

import zw.co.ambassador.pos.data.LocalCustomer
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.StockException
import zw.co.ambassador.pos.domain.PaymentMethod
import zw.co.ambassador.pos.domain.ReportSelection
import zw.co.ambassador.pos.domain.StockOperation
import zw.co.ambassador.pos.network.ActionRequestView

/**
 * Every action a screen can take, each bound in Screen.kt to the MainViewModel method that
 * does it. Screens receive one bundle and never reach the model directly. Text arguments are passed
 * as typed; the model parses and checks them.
 */
class PosActions(
    // Start, sign-in and onboarding.
    val resume: () -> Unit,
    val continueWithMobile: (mobile: String) -> Unit,
    val backToMobile: () -> Unit,
    val enterPinDigit: (digit: Char) -> Unit,
    val deletePin: () -> Unit,
    val signInWithPin: () -> Unit,
    val leaveForgotPin: () -> Unit,
    val reauthenticate: (pin: String) -> Unit,
    val createBusiness: (mobile: String, businessName: String, shopName: String) -> Unit,
    val signIn: (mobile: String, pin: String) -> Unit,
    val backToWelcome: () -> Unit,
    val setUpDevice: () -> Unit,
    val differentBusiness: () -> Unit,
    val businessRecoveryGuidance: () -> Unit,
    val continueWithMobileVerification: () -> Unit,
    val sendMobileVerification: () -> Unit,
    val completeMobileVerification: (code: String) -> Unit,
    val backToAccount: () -> Unit,
    val refreshClaim: () -> Unit,
    // Shops, catalogue and customers.
    val switchShop: (shopId: String) -> Unit,
    val openProduct: (product: LocalProduct) -> Unit,
    val createProduct: (name: String, sellingPrice: String, costPrice: String, openingStock: String) -> Unit,
    val updatePrice: (product: LocalProduct, sellingPrice: String) -> Unit,
    val addStock: (product: LocalProduct, quantity: String) -> Unit,
    val copyProduct: (product: LocalProduct, destinationShopIds: List<String>) -> Unit,
    val copyCustomer: (customer: LocalCustomer, destinationShopIds: List<String>) -> Unit,
    val saveCustomer: (existing: LocalCustomer?, name: String, mobile: String, email: String, notes: String) -> Unit,
    val refreshProducts: () -> Unit,
    // Staff.
    val loadAssignments: () -> Unit,
    val assignKeeper: (shopId: String, mobile: String, displayName: String) -> Unit,
    val revokeAccess: (assignmentId: String) -> Unit,
    // The cart and the sale.
    val addToCart: (product: LocalProduct) -> Unit,
    val addCustomItem: (name: String, price: String) -> Unit,
    val changeQuantity: (lineId: String, delta: Int) -> Unit,
    val setQuantity: (lineId: String, quantity: String) -> Unit,
    val setItemDiscount: (lineId: String, amount: String) -> Unit,
    val requestVoid: (lineId: String) -> Unit,
    val cancelVoidAuthorisation: () -> Unit,
    val enterVoidPinDigit: (digit: Char) -> Unit,
    val deleteVoidPin: () -> Unit,
    val confirmVoidPin: () -> Unit,
    val setOrderDiscount: (kind: DiscountKind, value: String) -> Unit,
    val setNote: (note: String) -> Unit,
    val setCustomer: (customerId: String?) -> Unit,
    val clearSale: () -> Unit,
    val completeCheckout: (method: PaymentMethod, tendered: String) -> Unit,
    val startNewSale: () -> Unit,
    val shareReceipt: () -> Unit,
    val retrySync: () -> Unit,
    // Licensing.
    val refreshAccess: () -> Unit,
    val loadPaymentOffer: () -> Unit,
    val startEcoCash: (payerMobile: String) -> Unit,
    val finishPayment: () -> Unit,
    // Device PIN, lock and account.
    val enrollPin: () -> Unit,
    val unlockTerminal: (pin: String) -> Unit,
    val forgotPin: () -> Unit,
    val lockNow: () -> Unit,
    val logout: () -> Unit,
    val startManualPinChange: () -> Unit,
    val authorisePinChange: (currentPin: String) -> Unit,
    val completePinChange: (newPin: String) -> Unit,
    // Stock.
    val applyStockMovement: (product: LocalProduct, kind: StockOperation, quantity: String, reason: String?, note: String) -> Unit,
    val countStock: (product: LocalProduct, counted: String, note: String) -> Unit,
    val acknowledgeShopIssue: (exception: StockException) -> Unit,
    val resolveException: (exception: StockException, note: String) -> Unit,
    // Action centre and support.
    val loadBusinessInbox: () -> Unit,
    val openAction: (action: ActionRequestView) -> Unit,
    val closeAction: () -> Unit,
    val startAction: (action: ActionRequestView) -> Unit,
    val openSupport: (action: ActionRequestView) -> Unit,
    val sendSupport: (message: String) -> Unit,
    val refreshSupport: () -> Unit,
    val retrySupport: () -> Unit,
    val talkToPerson: () -> Unit,
    // Shift.
    val openShift: (openingFloat: String) -> Unit,
    val recordCashInOut: (type: String, amount: String, reason: String, note: String) -> Unit,
    val closeShift: (countedCash: String, reason: String, note: String) -> Unit,
    // Reports.
    val loadSalesSummary: (selection: ReportSelection) -> Unit,
    val loadFullBusinessPicture: (fromDate: String, toDate: String) -> Unit,
    val loadMoreSalesRecords: () -> Unit,
    val createReportExport: (type: String) -> Unit,
)
