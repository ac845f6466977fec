package zw.co.ambassador.pos.domain

/**
 * The payment methods. Only cash takes a tender.
 */
enum class PaymentMethod(val label: String, val requiresCustomer: Boolean = false, val takesTender: Boolean = false) {
    CASH("Cash", takesTender = true),
    CARD("Card"),
    MOBILE_MONEY("Mobile money"),
    /**
     * Credit is the only method that requires a customer.
     */
    CREDIT("Credit", requiresCustomer = true),
}
