/*
 * Pairs a challenge id with its expiry time, both kept as plain strings.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class Challenge(val challengeId: String, val expiresAt: String)
