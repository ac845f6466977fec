/*
 * Tells whether a discount value is a fixed amount or a percentage.
 */
package zw.co.ambassador.pos

enum class DiscountKind { FIXED, PERCENT }
