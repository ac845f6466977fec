/*
 * Pairs the cart line id being voided with a PIN entry, which starts as a fresh PinEntry() by
 * default.
 */
package zw.co.ambassador.pos

data class VoidPrompt(
    val lineId: String,
    val entry: PinEntry = PinEntry(),
)
