package zw.co.ambassador.pos

import zw.co.ambassador.pos.domain.VoidedLine

/** Outcome of a void: the new checkout state, plus the removed line, if any. */
data class VoidResolution(
    val checkout: CheckoutState,
    val voided: VoidedLine?,
)
