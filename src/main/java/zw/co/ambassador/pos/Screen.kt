/*
 * Connects MainViewModel to the whole Compose UI. The model's state flow becomes one
 * lifecycle-aware PosUiState value, and a PosActions bundle of bound method references is built
 * once per model. Both are handed to AmbassadorApplication. Every tap in the dialogs and screens
 * calls one of these references. For example, a status chip's actions.retrySync reaches
 * model.sync, and a report range chip's loadSalesSummary reaches model.loadReports. The model then
 * emits a new state, and recomposition flows down from here. Screen takes no other input, so the
 * view model is the single source of both data and behaviour for the UI below it.
 */
package zw.co.ambassador.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * A reference such as model::sync is bound to the model instance it was taken from. That is why
 * the bundle must be rebuilt when a different model arrives, which the remember key handles. The
 * arguments are named, so their order does not matter. Each name must still match a PosActions
 * parameter, and each method's parameter and return types must fit that parameter's function type,
 * or compilation fails. Renaming a view model method means changing only its reference here,
 * because UI code calls the PosActions name and never the model directly.
 */
@Composable
internal fun Screen(model: MainViewModel) {
    // Collection runs only while the lifecycle is at least STARTED, so the flow is not collected
    // in the background. Reading state through the delegate makes this function recompose whenever
    // a new value is emitted.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on model so the same PosActions instance survives every state-driven recomposition and
    // is rebuilt only if a different view model is passed in. Without remember, each emission
    // would build a fresh action bundle.
    val actions = remember(model) {
        // Some entries bind a UI action name to a differently named view model method, for example
        // resume to refresh. Look up behaviour by the method reference, not the parameter name.
        PosActions(
            resume = model::refresh,
            continueWithMobile = model::continueWithMobile,
            backToMobile = model::backToMobile,
            enterPinDigit = model::pinDigit,
            deletePin = model::pinBackspace,
            signInWithPin = model::signInWithPin,
            leaveForgotPin = model::leaveForgotPin,
            reauthenticate = model::reauthenticate,
            createBusiness = model::startBusiness,
            signIn = model::signIn,
            backToWelcome = model::backToWelcome,
            setUpDevice = model::setup,
            differentBusiness = model::continueDifferentBusiness,
            businessRecoveryGuidance = model::unverifiedRecoveryGuidance,
            continueWithMobileVerification = model::openMobileVerification,
            sendMobileVerification = model::requestMobileVerification,
            completeMobileVerification = model::completeMobileVerification,
            backToAccount = model::leaveMobileVerification,
            refreshClaim = model::refreshClaim,
            switchShop = model::switchShop,
            openProduct = model::selectProduct,
            createProduct = model::createProduct,
            updatePrice = model::updateProductPrice,
            addStock = model::addStock,
            copyProduct = model::copyProduct,
            copyCustomer = model::copyCustomer,
            saveCustomer = model::saveCustomer,
            refreshProducts = model::refreshCatalogue,
            loadAssignments = model::loadAssignments,
            assignKeeper = model::assignKeeper,
            revokeAccess = model::revokeAssignment,
            addToCart = model::addToCart,
            addCustomItem = model::addCustomItem,
            changeQuantity = model::stepLine,
            setQuantity = model::setLineQuantity,
            setItemDiscount = model::setLineDiscount,
            requestVoid = model::beginVoid,
            cancelVoidAuthorisation = model::cancelVoid,
            enterVoidPinDigit = model::voidDigit,
            deleteVoidPin = model::voidBackspace,
            confirmVoidPin = model::confirmVoid,
            setOrderDiscount = model::setOrderDiscount,
            setNote = model::setCartNote,
            setCustomer = model::setCartCustomer,
            clearSale = model::clearCart,
            completeCheckout = model::completeCheckout,
            startNewSale = model::newSale,
            shareReceipt = model::shareReceipt,
            retrySync = model::sync,
            refreshAccess = model::refreshLicense,
            loadPaymentOffer = model::loadQuote,
            startEcoCash = model::payEcoCash,
            finishPayment = model::refreshPayment,
            enrollPin = model::enrollPin,
            unlockTerminal = model::unlock,
            forgotPin = model::forgotPin,
            lockNow = model::lock,
            logout = model::logout,
            startManualPinChange = model::openPinChange,
            authorisePinChange = model::beginPinChange,
            completePinChange = model::completePinChange,
            applyStockMovement = model::stockOperation,
            countStock = model::countStock,
            acknowledgeShopIssue = model::acknowledgeException,
            resolveException = model::resolveException,
            loadBusinessInbox = model::loadActionCentre,
            openAction = model::openAction,
            closeAction = model::closeAction,
            startAction = model::startAction,
            openSupport = model::needHelp,
            sendSupport = model::sendSupport,
            refreshSupport = model::refreshSupport,
            retrySupport = model::retrySupport,
            talkToPerson = model::talkToPerson,
            openShift = model::openShift,
            recordCashInOut = model::cashMovement,
            closeShift = model::closeShift,
            loadSalesSummary = model::loadReports,
            loadFullBusinessPicture = model::loadCustomReports,
            loadMoreSalesRecords = model::moreReportSales,
            createReportExport = model::exportReport,
        )
    }
    // The whole screen receives one state snapshot and one action bundle, so every UI event goes
    // back through the view model.
    AmbassadorApplication(state, actions)
}
