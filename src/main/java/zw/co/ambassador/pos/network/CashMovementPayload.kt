/*
 * Holds a session cash movement for JSON; amount stays a string, note defaults null.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CashMovementPayload(
    val movementId: String,
    val sessionId: String,
    val amount: String,
    val currency: String,
    val reason: String,
    val note: String? = null,
)
