package zw.co.ambassador.pos.domain

import java.math.BigDecimal

/**
 * A line's stock level changed between the review and the sale being confirmed.
 * [currentQuantity] exposes the live figure for the caller's message.
 */
class StockChangedSinceReview(val currentQuantity: BigDecimal) : IllegalStateException("Stock changed since review")
