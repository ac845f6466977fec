/*
 * Decodes base64 X.509 Ed25519 keys once at construction and skips blank entries; a malformed
 * entry throws there.
 */
package zw.co.ambassador.pos.domain

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class StaticEntitlementKeyResolver(keys: Map<String, String>) : EntitlementKeyResolver {
    private val resolved = keys.mapNotNull { (id, encoded) ->
        encoded.takeIf { it.isNotBlank() }?.let {
            id to KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(it)))
        }
    }.toMap()

    /**
     * An unknown id gives null, which the verifier treats as a failed check.
     */
    override fun resolve(keyId: String): PublicKey? = resolved[keyId]
}
