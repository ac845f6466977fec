package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * Generated equals compares mobileNumber exactly, character for character, without any
 * normalisation.
 */
data class LocalUser(
    val id: String,
    val mobileNumber: String,
    val status: String,
    val createdAt: Instant
)
