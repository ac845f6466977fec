/*
 * Accepts a trimmed number with a 0, 263 or +263 prefix, then 7 and eight digits.
 */
package zw.co.ambassador.pos.security

object MobileNumbers {
    private val pattern = Regex("""(?:\+?263|0)7\d{8}""")
    fun valid(value: String) = pattern.matches(value.trim())
}
