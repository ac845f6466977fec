package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import java.time.Instant
import zw.co.ambassador.pos.data.AmbassadorDao
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.LicenseEntitlement
import zw.co.ambassador.pos.data.LicensePayment
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.InitiatePayment
import zw.co.ambassador.pos.network.PaymentView
import zw.co.ambassador.pos.network.RenewalQuote

/**
 * Licensing use-cases: read the backend-issued entitlement, verify it locally, and drive
 * EcoCash renewal collection.
 *
 * A fetched entitlement is verified before it is stored or used. The backend is authoritative:
 * a missing license type is stored as EXPIRED.
 */
class LicensingRepository(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    private val verifier: EntitlementVerifier,
    private val time: TrustedTime
) {
    private val dao = db.dao()

    /**
     * Fetch the signed entitlement + render fields, verify authority and signature, then
     * persist. Throws if verification fails — an unverifiable blob is never stored.
     */
    suspend fun refreshEntitlement(ownerId: String, shopId: String?): LicenseEntitlement {
        // The entitlement body and the license type come from two separate backend calls. Both
        // finish before anything is built or verified.
        val dto = api.entitlement(ownerId)
        val status = api.licenseStatus(ownerId)
        // Instant.parse throws on malformed ISO-8601 text, so a bad date fails here before
        // verification and before anything is stored. Shop ids are sorted before joining, so
        // ["s2","s1"] and ["s1","s2"] both become "s1,s2".
        val ent = LicenseEntitlement(
            id = dto.entitlementId,
            ownerId = dto.ownerId,
            type = status.type ?: "EXPIRED",
            validFrom = Instant.parse(dto.validFrom),
            validUntil = Instant.parse(dto.validUntil),
            amount = BigDecimal.ZERO,
            currency = "USD",
            fetchedAt = time.now(),
            licensePeriodId = dto.licensePeriodId,
            pricePlanId = dto.pricePlanId,
            authorizedShopIds = dto.authorizedShopIds.sorted().joinToString(","),
            maxActiveShops = dto.maxActiveShops,
            issuedAt = Instant.parse(dto.issuedAt),
            keyId = dto.keyId,
            version = dto.version,
            payload = dto.payload,
            signature = dto.signature,
            algorithm = dto.algorithm
        )
        // Verification must stay ahead of putLicense. Throwing here means a rejected entitlement
        // never reaches the database.
        if (!verifier.verify(ent, ownerId, shopId)) {
            throw IllegalStateException("Entitlement signature or authority is invalid")
        }
        dao.putLicense(ent)
        return ent
    }

    /** Server-authoritative quote for a renewal. */
    suspend fun quote(ownerId: String): RenewalQuote = api.createRenewalQuote(ownerId)

    /** Initiate an EcoCash collection for [quoteId]. Persists the attempt locally so
     *  an interrupted action can be reconciled from this device. */
    suspend fun initiateEcoCash(ownerId: String, quoteId: String, payerMobile: String): LicensePayment {
        val view = api.initiateEcoCash(ownerId, InitiatePayment(quoteId, payerMobile))
        return persist(ownerId, view)
    }

    /** Re-read a payment from the backend and persist it. When the payment has succeeded,
     *  fetch the new entitlement as well. */
    suspend fun refreshPayment(ownerId: String, paymentId: String, shopId: String): LicensePayment {
        val view = api.payment(ownerId, paymentId)
        val saved = persist(ownerId, view)
        // Only the exact status "SUCCESSFUL" triggers a refresh. The payment is already saved by
        // then, so if refreshEntitlement throws, the stored payment stays but the caller gets the
        // exception, not the payment.
        if (saved.status == "SUCCESSFUL") refreshEntitlement(ownerId, shopId)
        return saved
    }

    /** Reconcile the latest locally-recorded payment from the backend. Returns the refreshed
     *  payment, or null when this device has none. */
    suspend fun recoverPending(ownerId: String, shopId: String): LicensePayment? {
        // Only the most recent local payment is reconciled. Older ones are not revisited.
        val latest = dao.latestLicensePayment(ownerId) ?: return null
        return refreshPayment(ownerId, latest.id, shopId)
    }

    private suspend fun persist(ownerId: String, v: PaymentView): LicensePayment {
        // The provider is always recorded as "ECOCASH". A malformed requestedAt throws before the
        // row is written.
        val saved = LicensePayment(
            id = v.id,
            ownerId = ownerId,
            quoteId = v.quoteId,
            provider = "ECOCASH",
            status = v.status,
            amount = BigDecimal(v.amount),
            currency = v.currency,
            payerMobileNumber = v.payerMobileNumber,
            requestedAt = Instant.parse(v.requestedAt),
            providerReference = v.providerReference,
            failureReason = v.failureReason
        )
        dao.putLicensePayment(saved)
        return saved
    }
}
