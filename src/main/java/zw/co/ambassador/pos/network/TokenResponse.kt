/*
 * Holds a token reply with the access token, its type, its lifetime in seconds and the user id.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TokenResponse(val accessToken: String, val tokenType: String, val expiresInSeconds: Long, val userId: String)
