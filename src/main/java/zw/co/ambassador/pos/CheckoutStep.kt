/*
 * Lists the three checkout stages PICK, CART and PAY in declared order.
 */
package zw.co.ambassador.pos

enum class CheckoutStep { PICK, CART, PAY }
