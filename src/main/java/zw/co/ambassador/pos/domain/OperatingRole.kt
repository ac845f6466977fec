/*
 * Defines the two roles someone can operate under: owner or shop keeper.
 */
package zw.co.ambassador.pos.domain

enum class OperatingRole { OWNER, SHOP_KEEPER }
