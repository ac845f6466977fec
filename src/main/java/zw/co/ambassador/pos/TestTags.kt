/*
 * Holds the semantics test tags as a single object that screens and tests both read. Fixed tags
 * are compile-time string constants, grouped by screen. A few functions build tags for items known
 * only at runtime by appending a digit, id or method name to a fixed prefix. Because the UI and
 * tests read the same constant or call the same builder with the same argument, they get equal
 * strings. Changing a value changes what tests look up, so both sides move together.
 */
package zw.co.ambassador.pos

/** Stable semantics test tags. Keep user copy out of this file. */
object TestTags {
    /**
     * PIN screen tags share the pin- prefix. Each digit key gets its tag from pinDigit rather than
     * from one constant per key.
     */
    const val PIN_SCREEN = "pin-screen"
    const val PIN_MESSAGE = "pin-message"
    const val PIN_COUNTDOWN = "pin-countdown"
    const val PIN_DOTS = "pin-dots"
    const val PIN_SUBMIT = "pin-submit"
    const val PIN_CREATE = "pin-create"
    const val PIN_FORGOT = "pin-forgot"
    const val PIN_CONFIRM = "pin-confirm"
    const val PIN_BACKSPACE = "pin-backspace"
    const val BRAND_HEADER = "brand-header"

    /**
     * Sign-in and forgot-PIN tags are separate constants from the PIN screen ones, so a test can
     * tell the two flows apart.
     */
    const val SIGN_IN_MOBILE = "sign-in-mobile"
    const val SIGN_IN_CONTINUE = "sign-in-continue"
    const val SIGN_IN_PIN = "sign-in-pin"
    const val SIGN_IN_CHANGE_NUMBER = "sign-in-change-number"
    const val FORGOT_PIN_SCREEN = "forgot-pin-screen"
    const val FORGOT_PIN_BACK = "forgot-pin-back"

    const val NAV_HOME = "nav-home"
    const val NAV_SELL = "nav-sell"
    const val NAV_ORDERS = "nav-orders"
    const val NAV_MORE = "nav-more"
    const val FAB_ADD_PRODUCT = "fab-add-product"
    const val FAB_ADD_CUSTOMER = "fab-add-customer"

    const val HOME_HEADER = "home-header"
    const val HOME_HERO_EYE = "home-hero-eye"
    const val HOME_SALES_AMOUNT = "home-sales-amount"
    const val SYNC_STATUS = "sync-status"
    const val HOME_LOG_SALE = "home-log-sale"
    const val HOME_NEW_EXPENSE = "home-new-expense"
    const val HOME_NEW_CUSTOMER = "home-new-customer"
    const val HOME_MANAGE_STOCK = "home-manage-stock"
    const val HOME_STOCK_ADD = "home-stock-add"
    const val HOME_STOCK_HELP = "home-stock-help"
    const val HOME_COLLAPSED_BAR = "home-collapsed-bar"
    const val HOME_COLLAPSED_MENU = "home-collapsed-menu"
    const val HOME_SETUP = "home-setup"

    const val SHOP_SELECTOR = "shop-selector"
    /**
     * LICENSING and NAV_LICENSING differ only by the nav- prefix, so they remain two distinct
     * tags.
     */
    const val LICENSING = "licensing"
    const val NAV_LICENSING = "nav-licensing"
    const val PRODUCT_LIST = "product-list"
    const val CUSTOMER_LIST = "customer-list"
    const val MORE_LIST = "more-list"

    const val HOME_ASSISTANT_FAB = "home-assistant-fab"

    const val NAV_ACTION_CENTRE = "nav-action-centre"
    const val NAV_DRAWER = "nav-drawer"
    const val NAV_DRAWER_MENU = "nav-drawer-menu"
    const val NAV_DRAWER_MANAGE = "nav-drawer-manage"
    const val NAV_DRAWER_WEB = "nav-drawer-web"
    const val NAV_CATALOG = "nav-catalog"
    const val NAV_FINANCE = "nav-finance"
    const val NAV_CUSTOMERS = "nav-customers"
    const val NAV_PRODUCTS = "nav-products"
    const val NAV_TRANSACTIONS = "nav-transactions"
    const val NAV_REPORTS = "nav-reports"
    const val NAV_COUPONS = "nav-coupons"
    const val NAV_SETTINGS = "nav-settings"
    const val NAV_STAFF = "nav-staff"
    const val SECURITY_CHANGE_PIN = "security-change-pin"
    const val SECURITY_LOCK = "security-lock"
    const val SECURITY_LOGOUT = "security-logout"

    /**
     * Inserts the character unchanged: '7' gives pin-digit-7. Any Char yields a tag, not only a
     * digit.
     */
    fun pinDigit(digit: Char) = "pin-digit-$digit"

    // Sell mode.
    const val SELL_PRODUCT_SELECTOR = "sell-product-selector"
    /**
     * PRODUCT_PICKER has no sell- prefix, unlike the other tags in this group.
     */
    const val PRODUCT_PICKER = "product-picker"
    const val SELL_QUANTITY = "sell-quantity"
    const val SELL_QUANTITY_MINUS = "sell-quantity-minus"
    const val SELL_QUANTITY_PLUS = "sell-quantity-plus"
    const val SELL_TOTAL = "sell-total"
    const val SELL_COMPLETE = "sell-complete"

    // Checkout.
    const val CHECKOUT_HEADER = "checkout-header"
    const val CHECKOUT_SEARCH = "checkout-search"
    const val CHECKOUT_PRODUCT_LIST = "checkout-product-list"
    const val CHECKOUT_CART_LIST = "checkout-cart-list"
    const val CHECKOUT_CART_BAR = "checkout-cart-bar"
    const val CHECKOUT_CUSTOMER = "checkout-customer"
    const val CHECKOUT_TOTAL = "checkout-total"
    const val CHECKOUT_TENDERED = "checkout-tendered"
    const val CHECKOUT_CHANGE = "checkout-change"
    const val CHECKOUT_CHARGE = "checkout-charge"
    const val CHECKOUT_BACK = "checkout-back"
    const val CHECKOUT_SUCCESS = "checkout-success"
    const val CHECKOUT_SHARE = "checkout-share"
    const val CHECKOUT_DONE = "checkout-done"
    const val CHECKOUT_NOTE = "checkout-note"
    const val CHECKOUT_CONFIRM = "checkout-confirm"
    /**
     * The shift prompt and the start-shift button are separate tags, so a test can check that the
     * prompt appears before tapping start.
     */
    const val CHECKOUT_SHIFT_PROMPT = "checkout-shift-prompt"
    const val CHECKOUT_START_SHIFT = "checkout-start-shift"

    // Discount + void.
    const val CHECKOUT_DISCOUNT = "checkout-discount"
    /**
     * The percent and fixed tags start with the text of CHECKOUT_DISCOUNT and add a suffix, so
     * each of the three stays a distinct exact tag.
     */
    const val CHECKOUT_DISCOUNT_PERCENT = "checkout-discount-percent"
    const val CHECKOUT_DISCOUNT_FIXED = "checkout-discount-fixed"
    const val CHECKOUT_VOID_SUMMARY = "checkout-void-summary"
    const val CHECKOUT_VOID_DIALOG = "checkout-void-dialog"
    const val CHECKOUT_VOID_CONFIRM = "checkout-void-confirm"
    const val CHECKOUT_VOID_CANCEL = "checkout-void-cancel"

    // Custom item sale.
    const val CHECKOUT_CUSTOM_ITEM = "checkout-custom-item"
    const val CHECKOUT_CUSTOM_NAME = "checkout-custom-name"
    const val CHECKOUT_CUSTOM_PRICE = "checkout-custom-price"
    const val CHECKOUT_NEW_SALE = "checkout-new-sale"

    /**
     * Appends the product id unchanged: id p42 gives checkout-product-p42. Two products get
     * distinct tags only if their ids differ.
     */
    fun checkoutProduct(productId: String) = "checkout-product-$productId"
    /**
     * Kotlin's lowercase() uses the invariant locale, so CASH, Cash and cash all give
     * checkout-method-cash.
     */
    fun checkoutMethod(method: String) = "checkout-method-${method.lowercase()}"

    // Cart controls (keyed by cart line id).
    fun cartPlus(lineId: String) = "cart-plus-$lineId"
    /**
     * Minus, void and discount follow the plus pattern of action word then line id: line L1 gives
     * cart-minus-L1, cart-void-L1 and cart-discount-L1.
     */
    fun cartMinus(lineId: String) = "cart-minus-$lineId"
    fun cartVoid(lineId: String) = "cart-void-$lineId"
    fun cartDiscount(lineId: String) = "cart-discount-$lineId"
}
