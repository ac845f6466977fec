/*
 * Checks a stored staff entitlement against its signed payload. It rejects early on an algorithm,
 * version, owner or user mismatch, looks up the public key by key id, and verifies the Ed25519
 * signature. It then decodes the payload into claims and requires every claim to match the stored
 * record and the roles to include SHOP_KEEPER. Any exception along the way yields false.
 */
package zw.co.ambassador.pos.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.nio.charset.StandardCharsets
import java.security.Signature
import java.time.Instant
import java.util.Base64

import zw.co.ambassador.pos.data.StaffEntitlement

class StaffEntitlementVerifier(private val keys: EntitlementKeyResolver) {
    private val adapter: JsonAdapter<StaffEntitlementClaims> = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(StaffEntitlementClaims::class.java)

    /**
     * Because runCatching is inline, each early `return false` exits verify directly.
     */
    fun verify(value: StaffEntitlement, expectedOwnerId: String, expectedUserId: String): Boolean = runCatching {
        if (value.algorithm != "Ed25519" || value.version != 1 || value.ownerId != expectedOwnerId || value.userId != expectedUserId) return false
        val key = keys.resolve(value.keyId) ?: return false
        val signed = Signature.getInstance("Ed25519").apply {
            initVerify(key)
            // The signature covers the ASCII bytes of the base64url payload text, not the decoded
            // JSON.
            update(value.payload.toByteArray(StandardCharsets.US_ASCII))
        }
        if (!signed.verify(Base64.getUrlDecoder().decode(value.signature))) return false
        val claims = adapter.fromJson(String(Base64.getUrlDecoder().decode(value.payload), StandardCharsets.UTF_8)) ?: return false
        claims.staff_entitlement_id == value.id &&
            claims.owner_id == value.ownerId &&
            claims.user_id == value.userId &&
            claims.license_entitlement_id == value.licenseEntitlementId &&
            claims.authorized_shop_ids.sorted().joinToString(",") == value.authorizedShopIds &&
            claims.roles.sorted().joinToString(",") == value.roles &&
            claims.issued_at.sameInstant(value.issuedAt) &&
            claims.valid_from.sameInstant(value.validFrom) &&
            claims.valid_until.sameInstant(value.validUntil) &&
            claims.authority_revision == value.authorityRevision &&
            claims.key_id == value.keyId &&
            claims.version == value.version &&
            "SHOP_KEEPER" in claims.roles
    }.getOrDefault(false)

    /**
     * Only whole seconds are compared, so 10:00:00.9Z equals 10:00:00Z.
     */
    private fun String.sameInstant(value: Instant): Boolean =
        Instant.parse(this).epochSecond == value.epochSecond
}
