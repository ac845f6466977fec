package zw.co.ambassador.pos

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import zw.co.ambassador.pos.data.LocalProduct

/**
 * Pure presentation rules for the shell, lifted out of composables so they are
 * unit-testable without Compose or a connected device.
 */
object Presentation {

    // --- Stock ---------------------------------------------------------

    /** At or below this is "low stock". */
    val LOW_STOCK_THRESHOLD: BigDecimal = BigDecimal(5)

    fun syncState(pending: Int, busy: Boolean, failing: Boolean = false): SyncState =
        when {
            // Precedence matters: a failure outranks an active sync, and both outrank pending
            // items.
            failing -> SyncState.PROBLEM
            busy -> SyncState.SYNCING
            pending > 0 -> SyncState.WAITING
            else -> SyncState.SYNCED
        }

    /** Plain words for the non-coder owner. No colour carries meaning on its own. */
    fun syncLabel(state: SyncState, pending: Int): String =
        when (state) {
            SyncState.SYNCED -> "Synced"
            SyncState.SYNCING -> "Syncing"
            SyncState.WAITING -> if (pending == 1) "1 waiting" else "$pending waiting"
            SyncState.PROBLEM -> "Sync problem"
        }

    /**
     * Stock as an owner reads it. Stock may be NEGATIVE, and a negative number is
     * never shown bare.
     */
    fun stock(quantity: BigDecimal): StockPresentation =
        when {
            quantity < BigDecimal.ZERO ->
                StockPresentation("Stock ${Quantity.display(quantity)} · needs attention", StockTone.ATTENTION)
            // compareTo, not equals, because BigDecimal equals also compares scale. With equals,
            // "0.00" would not count as zero.
            quantity.compareTo(BigDecimal.ZERO) == 0 -> StockPresentation("Out of stock", StockTone.ATTENTION)
            else -> StockPresentation("${Quantity.display(quantity)} in stock", StockTone.NORMAL)
        }

    /** Shorter form for tight rows; [stock] is the longer one. */
    fun stockShort(quantity: BigDecimal): StockPresentation =
        when {
            quantity < BigDecimal.ZERO -> StockPresentation("Stock ${Quantity.display(quantity)}", StockTone.ATTENTION)
            quantity.compareTo(BigDecimal.ZERO) == 0 -> StockPresentation("Out of stock", StockTone.ATTENTION)
            else -> StockPresentation("Stock ${Quantity.display(quantity)}", StockTone.NORMAL)
        }

    /**
     * A sale can be completed with a product, when not busy, for a valid quantity that
     * does not exceed [available]. A null [available] skips the stock check.
     */
    fun canCompleteSale(
        hasProduct: Boolean,
        quantity: String,
        busy: Boolean,
        available: BigDecimal? = null,
    ): Boolean {
        if (!hasProduct || busy) return false
        val requested = Quantity.parse(quantity) ?: return false
        // Equal to available is allowed, so the last unit can be sold.
        return available == null || requested <= available
    }

    /**
     * Why a sale cannot be completed for lack of stock, or null when it can or the
     * quantity is not valid.
     */
    fun insufficientStock(quantity: String, available: BigDecimal): String? {
        // An empty or invalid quantity gives no stock message. Only the sale button stays
        // disabled.
        val requested = Quantity.parse(quantity) ?: return null
        return when {
            // Zero or negative stock always reads "Out of stock", whatever quantity was requested.
            available <= BigDecimal.ZERO -> "Out of stock"
            requested > available -> "Only ${Quantity.display(available)} in stock"
            else -> null
        }
    }

    /** The Complete-sale button labels itself with its amount, so the owner reads the total before committing. */
    fun completeSaleLabel(unitPrice: BigDecimal?, quantity: String): String =
        Money.lineTotal(unitPrice, quantity)?.let { "Complete sale · ${Money.format(it)}" } ?: "Complete sale"

    /**
     * The quantity line under the picked product, such as "2 × 12.50", or null without
     * a valid quantity or a price.
     */
    fun quantityBreakdown(unitPrice: BigDecimal?, quantity: String): String? {
        val requested = Quantity.parse(quantity) ?: return null
        unitPrice ?: return null
        return "${Quantity.display(requested)} × ${Money.format(unitPrice)}"
    }

    // --- Home ----------------------------------------------------------

    fun greeting(hour: Int): String =
        when {
            // Hour is 0–23. 12 is afternoon and 17 is evening.
            hour < 12 -> "Good morning"
            hour < 17 -> "Good afternoon"
            else -> "Good evening"
        }

    /** Role is not honoured here yet; every destination is returned. */
    fun destinations(role: String): List<PrimaryDestination> = PrimaryDestination.entries.toList()

    /** Only the owner manages the catalogue. */
    fun canManageCatalogue(role: String?): Boolean = role == "OWNER"

    /** Only the owner manages the business. */
    fun canManageBusiness(role: String): Boolean = role == "OWNER"

    // --- Licence -------------------------------------------------------

    fun validUntil(instant: Instant?): String =
        instant?.atZone(ZoneId.systemDefault())
            ?.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK)) ?: "—"

    /** True while [validUntil] is still in the future. Null or past is lapsed. */
    fun licenseActive(validUntil: Instant?, now: Instant = Instant.now()): Boolean =
        validUntil?.isAfter(now) == true

    // --- Reports -------------------------------------------------------

    fun stockAttentionSummary(count: Int): String =
        if (count == 1) "1 product needs a stock check" else "$count products need a stock check"

    /**
     * The stock make-up of active products from live stock levels. A product with no
     * level counts as zero.
     */
    fun stockSummary(products: List<LocalProduct>, stockLevels: Map<String, BigDecimal>): StockSummary {
        // Only "ACTIVE" products are counted. The low threshold is inclusive, so 5 counts as low
        // and 5.01 as healthy.
        val tracked = products.filter { it.status == "ACTIVE" }
        var healthy = 0
        var low = 0
        var out = 0
        var negative = 0
        for (product in tracked) {
            val quantity = stockLevels[product.id] ?: BigDecimal.ZERO
            when {
                quantity < BigDecimal.ZERO -> negative++
                quantity.compareTo(BigDecimal.ZERO) == 0 -> out++
                quantity <= LOW_STOCK_THRESHOLD -> low++
                else -> healthy++
            }
        }
        // inventoryDisabled is always 0 because a missing level is counted as out of stock.
        return StockSummary(available = healthy, runningLow = low, outOfStock = out, inventoryDisabled = 0, attention = negative)
    }

    /**
     * What the shop is worth at selling price: positive on-hand stock of active
     * products × the CURRENT price, not what the stock cost.
     */
    fun stockValue(products: List<LocalProduct>, stockLevels: Map<String, BigDecimal>): BigDecimal {
        var total = BigDecimal.ZERO
        for (product in products.filter { it.status == "ACTIVE" }) {
            val quantity = stockLevels[product.id] ?: BigDecimal.ZERO
            // Zero and negative stock add nothing. For example, 3 on hand at 12.50 adds 37.50.
            if (quantity > BigDecimal.ZERO) total += product.sellingPrice * quantity
        }
        return total
    }

    /** The sales-count line of a report card. */
    fun completedSalesLabel(count: Long): String =
        if (count == 1L) "in 1 completed sale" else "in $count completed sales"

    /** The registered-customers count of a report card. */
    fun customersRegisteredLabel(count: Int): String =
        when (count) {
            0 -> "No customers registered"
            1 -> "1 customer registered"
            else -> "$count customers registered"
        }

    // --- Merchant messages ---------------------------------------------

    /**
     * Phrases for failures a merchant can meaningfully react to. Anything mapped here
     * is safe to show; everything else that looks technical is reduced to a neutral
     * sentence rather than passed through, because the raw text can leak a status code,
     * a stack trace, or an internal identifier. Returns null for a blank message.
     */
    fun merchantMessage(raw: String): String? {
        val message = raw.trim()
        if (message.isBlank()) return null
        // The first matching pattern wins, so the order of translations decides which phrase is
        // shown.
        val mapped = translations.firstOrNull { (pattern, _) -> pattern.containsMatchIn(message) }
        if (mapped != null) return mapped.second
        // A message we do not recognise is still only used if it reads like prose. A
        // long message in particular is far more likely to be a stack trace than a
        // sentence, so it is dropped rather than sampled.
        if (message.length > 160) return "Something went wrong. Please try again."
        if (NOT_MERCHANT_SAFE.containsMatchIn(message)) return "Something went wrong. Please try again."
        return message
    }

    /**
     * Signals that a message is a technical artefact rather than a sentence.
     */
    private val NOT_MERCHANT_SAFE =
        Regex(
            "HTTP \\d{3}|\\b\\d{3}\\b response|Exception|java\\.|retrofit2|okhttp|SQLite|" +
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}",
        )

    /**
     * Patterns are tried top to bottom, so a message containing both "signature" and "device
     * state" gets the licence phrase.
     */
    private val translations: List<Pair<Regex, String>> =
        listOf(
            Regex("staff authority", RegexOption.IGNORE_CASE) to
                "You don't have access to this shop. Ask the owner to give you access.",
            Regex("entitlement|signature", RegexOption.IGNORE_CASE) to
                "We couldn't confirm your licence on this device. Please contact TILLWORKS support.",
            Regex("device is not registered|device state", RegexOption.IGNORE_CASE) to
                "This device isn't registered to your business yet. Please contact TILLWORKS support.",
            Regex("shop switch denied", RegexOption.IGNORE_CASE) to
                "You can't switch to that shop.",
            Regex("belongs to another shop", RegexOption.IGNORE_CASE) to
                "That product belongs to another shop.",
        )

    /** True when the signed-in owner has more than one shop to switch between. */
    fun shopSwitchable(shopCount: Int): Boolean = shopCount > 1
}
