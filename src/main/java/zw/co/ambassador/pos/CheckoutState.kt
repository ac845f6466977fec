/*
 * Bundles the cart with an optional completed checkout and void prompt.
 */
package zw.co.ambassador.pos

import zw.co.ambassador.pos.domain.CompletedCheckout

data class CheckoutState(
    val cart: Cart = Cart(),
    val completed: CompletedCheckout? = null,
    val voiding: VoidPrompt? = null,
)
