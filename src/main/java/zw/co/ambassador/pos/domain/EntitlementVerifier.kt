/*
 * Checks an Ed25519-signed license entitlement: it resolves the public key by key id, verifies the
 * signature over the encoded payload, then decodes that payload into EntitlementClaims. Every
 * claim must then match the stored entitlement and the caller's expected owner and shop. Any
 * failure, whether a check fails or an exception is thrown, yields false.
 */
package zw.co.ambassador.pos.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import zw.co.ambassador.pos.data.LicenseEntitlement
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.time.Instant
import java.util.Base64

class EntitlementVerifier(private val keys: EntitlementKeyResolver) {
    /**
     * A reflection-based adapter, since EntitlementClaims opts out of generated adapters.
     */
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(EntitlementClaims::class.java)

    fun verify(entitlement: LicenseEntitlement, expectedOwnerId: String, expectedShopId: String?): Boolean = runCatching {
        // Any other algorithm or version is rejected before a key is looked up.
        if (entitlement.algorithm != "Ed25519" || entitlement.version != 1) return@runCatching false
        val canonicalPayload = entitlement.payload ?: return@runCatching false
        val signature = entitlement.signature ?: return@runCatching false
        val keyId = entitlement.keyId ?: return@runCatching false
        val publicKey = keys.resolve(keyId) ?: return@runCatching false
        // The signature covers the base64url-encoded payload text, not the decoded JSON.
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(publicKey)
        verifier.update(canonicalPayload.toByteArray(StandardCharsets.US_ASCII))
        // Claims are decoded only after the signature checks out; a malformed base64url signature
        // throws and ends as false.
        if (!verifier.verify(Base64.getUrlDecoder().decode(signature))) return@runCatching false

        val claims = adapter.fromJson(Base64.getUrlDecoder().decode(canonicalPayload).toString(StandardCharsets.UTF_8)) ?: return@runCatching false
        // Shop ids are compared as a sorted comma-joined string, so ["s2","s1"] becomes "s1,s2". A
        // null expectedShopId skips the membership check, and an unparsable timestamp throws and
        // yields false.
        claims.entitlement_id == entitlement.id &&
            claims.owner_id == expectedOwnerId &&
            claims.owner_id == entitlement.ownerId &&
            claims.license_period_id == entitlement.licensePeriodId &&
            claims.price_plan_id == entitlement.pricePlanId &&
            Instant.parse(claims.valid_from) == entitlement.validFrom &&
            Instant.parse(claims.valid_until) == entitlement.validUntil &&
            claims.max_active_shops == entitlement.maxActiveShops &&
            claims.authorized_shop_ids.sorted().joinToString(",") == entitlement.authorizedShopIds &&
            (expectedShopId == null || claims.authorized_shop_ids.contains(expectedShopId)) &&
            claims.key_id == keyId &&
            claims.version == entitlement.version
    }.getOrDefault(false)
}
