/*
 * Maps a key id to its public key, or null if unknown.
 */
package zw.co.ambassador.pos.domain

import java.security.PublicKey

fun interface EntitlementKeyResolver {
    fun resolve(keyId: String): PublicKey?
}
