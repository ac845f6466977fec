/*
 * Drives onboarding of a point-of-sale installation: PIN sign-in, routing on the backend's
 * onboarding state, device registration, first-time owner setup and mobile number verification.
 * Calls go to AmbassadorApi, tokens and identifiers live in SecureSessionStore, and results are
 * cached through db.dao(). createFrictionlessOwner checks the server reply field by field before
 * writing anything, stores the new session first, then switches the tenant cache before writing
 * owner rows. Mobile verification depends on a challenge that requestMobileVerification saves in
 * the session and completeMobileVerification later reads, clearing it on expiry, on a 401 or once
 * verified.
 */
package zw.co.ambassador.pos.domain

import java.time.Instant

import retrofit2.HttpException

import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.DeviceState
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.LocalUser
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.CompleteMobileVerification
import zw.co.ambassador.pos.network.DeviceRequest
import zw.co.ambassador.pos.network.DeviceView
import zw.co.ambassador.pos.network.FrictionlessOwnerRequest
import zw.co.ambassador.pos.network.MobileClaimView
import zw.co.ambassador.pos.network.TokenResponse
import zw.co.ambassador.pos.security.MobileNumbers
import zw.co.ambassador.pos.security.PinAuthenticator
import zw.co.ambassador.pos.security.SecureSessionStore
import zw.co.ambassador.pos.security.SecureSessionStore.MobileChallenge

/**
 * Coordinates authentication, backend authority, and device registration.
 */
class OnboardingRepository(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    private val session: SecureSessionStore,
    private val licensing: LicensingRepository,
    private val staff: StaffRepository,
    private val pinAuth: PinAuthenticator = PinAuthenticator(api, session)
) {
    enum class Route { NEW_OWNER, EXISTING_AUTHORITY, INCOMPLETE_AUTHORITY }

    companion object {
        /**
         * Any state string not listed throws IllegalStateException, so a new server state stops
         * routing instead of falling back to a default route.
         */
        fun route(state: String) = when (state) {
            "NEW_UNPROVISIONED_USER" -> Route.NEW_OWNER
            "EXISTING_AUTHORIZED_USER" -> Route.EXISTING_AUTHORITY
            "EXISTING_USER_WITH_INCOMPLETE_AUTHORITY" -> Route.INCOMPLETE_AUTHORITY
            else -> error("Unsupported onboarding state")
        }

        /**
         * Both checks use the trimmed value, so a blank name fails while a 200-character name
         * padded with spaces passes.
         */
        fun validName(value: String): Boolean = value.trim().isNotEmpty() && value.trim().length <= 200
        fun validMobile(value: String): Boolean = MobileNumbers.valid(value)
        /**
         * A null status, "UNVERIFIED" and any unknown status all produce the not-verified label.
         */
        fun claimLabel(status: String?): String = when (status) {
            "VERIFIED" -> "Mobile verified"
            "DISPUTED", "REVOKED" -> "This mobile number can no longer be used for account recovery."
            else -> "Mobile not verified"
        }
    }

    /**
     * Signs in with the PIN, caches the user locally and records a device
     * state for this installation if none exists yet.
     */
    suspend fun signInWithPin(mobile: String, pin: CharArray): TokenResponse {
        val token = pinAuth.signIn(mobile, pin)
        // The user row takes its id from the token and stores the trimmed mobile, not the raw
        // input.
        db.dao().putUser(
            LocalUser(token.userId, mobile.trim(), "ACTIVE", Instant.now())
        )
        // Only the lookup with no argument is checked, so an existing device row is left as it is;
        // a new row has no registered device id until resolveDevice fills it.
        if (db.dao().device() == null) {
            db.dao().putDevice(
                DeviceState(session.installationId, null, 1, Instant.now())
            )
        }
        return token
    }

    suspend fun registerPin(pin: CharArray): Boolean = pinAuth.register(pin)

    /**
     * Any failure, including a network exception, yields false, and only a status of exactly "UP"
     * counts as available.
     */
    suspend fun backendAvailable(): Boolean = runCatching {
        api.health()["status"] == "UP"
    }.getOrDefault(false)

    /** Refreshes the operating context and, for owners, the licence entitlement. */
    suspend fun loadSession(): OperatingContext {
        // Throws IllegalArgumentException when no user id is held in the session.
        val user = requireNotNull(session.userId)
        // The entitlement is refreshed only for the OWNER role, at owner level with no shop id.
        return staff.refreshSession(user).also { context ->
            if (context.role == "OWNER") licensing.refreshEntitlement(context.ownerId, shopId = null)
        }
    }

    /** Resolves the route from the onboarding status, loading the session for existing owners of authority. */
    suspend fun routeAfterSignIn(): Route {
        val route = route(api.onboardingStatus().state)
        // Only existing authority loads a session here; new owners get their context from
        // createFrictionlessOwner.
        if (route == Route.EXISTING_AUTHORITY) loadSession()
        return route
    }

    /** Registers the stable installation identity and refreshes local device state. */
    suspend fun resolveDevice(context: OperatingContext): DeviceView {
        val installationId = session.installationIdFor(context.userId)
        var state = db.dao().device(installationId)
        // The local row is written before the server call, so it exists even if registration then
        // fails.
        if (state == null) {
            state = DeviceState(installationId, null, 1, Instant.now())
            db.dao().putDevice(state)
        }
        val resolved = api.registerDevice(context.ownerId, DeviceRequest(installationId))
        // A non-ACTIVE status throws before local state changes, so the cached device row and
        // context keep their previous device id.
        if (resolved.status != "ACTIVE") error("Recovery required")
        state = state.copy(registeredDeviceId = resolved.id, pairedAt = Instant.now())
        db.dao().putDevice(state)
        db.dao().putContext(context.copy(deviceId = resolved.id, updatedAt = Instant.now()))
        return resolved
    }

    /** Creates the signed-in user's first business and shop and returns its context and device. */
    suspend fun createFrictionlessOwner(
        mobileNumber: String,
        businessName: String,
        shopName: String,
        continuationToken: String? = null
    ): Pair<OperatingContext, DeviceView> {
        val normalizedMobile = mobileNumber.trim()
        val normalizedBusiness = businessName.trim()
        val normalizedShop = shopName.trim()
        // Validation runs on trimmed values; require throws IllegalArgumentException carrying the
        // shown message.
        require(validMobile(normalizedMobile)) { "Enter a Zimbabwe mobile number" }
        require(validName(normalizedBusiness)) { "Enter a business name of up to 200 characters" }
        require(validName(normalizedShop)) { "Enter a shop name of up to 200 characters" }

        // The request below sends the attempt's stored values and operation id, not the arguments
        // directly, and the reply must echo that operation id back.
        val attempt = session.onboardingAttempt(
            normalizedMobile,
            normalizedBusiness,
            normalizedShop
        )
        val installationId = session.installationId
        val created = api.onboardOwnerFrictionless(
            FrictionlessOwnerRequest(
                operationId = attempt.operationId,
                installationId = installationId,
                mobileNumber = attempt.mobileNumber,
                businessName = attempt.businessName,
                shopName = attempt.shopName,
                continuationToken = continuationToken
            )
        )
        // Every condition must hold, for example the reply's installation id must equal this
        // installation's; any mismatch throws before the session or database is touched.
        if (created.outcome != "CREATED" ||
            created.operationId != attempt.operationId ||
            created.installationId != installationId ||
            created.claimStatus != "UNVERIFIED" ||
            created.licenseType != "FREE" ||
            created.licenseStatus != "VALID"
        ) {
            error("Business setup could not be verified")
        }

        // Store the new session before any follow-up authority read is made.
        session.update(created.accessToken, created.userId)
        session.signInMobile = attempt.mobileNumber
        session.bindInstallationId(created.userId, created.installationId)
        session.mobileClaimStatus = created.claimStatus

        // Fetch the owner and switch the tenant cache before any local row is written.
        val owner = api.owner(created.ownerId)
        val userId = created.userId
        // The previous owner id passed here is null when no owner is cached yet.
        TenantCacheSwitcher(db).prepare(db.dao().owner()?.id, created.ownerId)

        // Cache the user, business, shop, licence, context and device locally.
        db.dao().putUser(
            LocalUser(userId, owner.primaryMobile, "ACTIVE", Instant.now())
        )
        // Instant.parse needs an ISO-8601 createdAt; a malformed value throws after the user row
        // has already been written.
        db.dao().putOwner(
            LocalOwner(
                owner.id,
                userId,
                owner.displayName,
                owner.primaryMobile,
                owner.status,
                Instant.parse(owner.createdAt)
            )
        )
        db.dao().putShop(
            LocalShop(
                created.shopId, created.ownerId, attempt.shopName, "ACTIVE", Instant.now()
            )
        )
        // The licence is refreshed before the context and device rows are written, so a failure
        // here leaves neither stored.
        licensing.refreshEntitlement(created.ownerId, shopId = null)

        val context = OperatingContext(
            userId, created.ownerId, "OWNER", created.shopId,
            Instant.now(), created.deviceId
        )
        db.dao().putContext(context)
        db.dao().putDevice(
            DeviceState(created.installationId, created.deviceId, 1, Instant.now(), pairedAt = Instant.now())
        )
        // The view is built from the creation reply rather than fetched, with trustedAt and
        // lastSeenAt left null.
        val device = DeviceView(
            id = created.deviceId,
            ownerId = created.ownerId,
            userId = userId,
            installationId = created.installationId,
            status = "ACTIVE",
            trustedAt = null,
            lastSeenAt = null,
            localCredentialEnrollmentEligible = true,
            refreshToken = created.refreshToken,
            refreshTokenExpiresAt = created.refreshTokenExpiresAt
        )
        return context to device
    }

    suspend fun refreshMobileClaim(): MobileClaimView = api.mobileClaim().also {
        session.mobileClaimStatus = it.status
        // Any status other than UNVERIFIED, such as VERIFIED or REVOKED, drops the pending
        // challenge.
        if (it.status != "UNVERIFIED") session.clearMobileChallenge()
    }

    suspend fun requestMobileVerification(): MobileChallenge =
        api.requestMobileVerification().let {
            MobileChallenge(it.challengeId, it.correlationReference, it.expiresAt)
                .also(session::saveMobileChallenge)
        }

    suspend fun completeMobileVerification(code: String): MobileClaimView {
        // The whole code must be 4 to 8 digits; "12a4" or "123" is rejected.
        require(Regex("\\d{4,8}").matches(code)) { "Enter the 4 to 8 digit code" }
        val challenge = checkNotNull(session.mobileChallenge()) {
            "Request a new verification code"
        }
        // The lazy message block clears the expired challenge as a side effect before check throws
        // IllegalStateException.
        check(Instant.parse(challenge.expiresAt).isAfter(Instant.now())) {
            session.clearMobileChallenge()
            "This verification request has expired"
        }
        return try {
            api.completeMobileVerification(CompleteMobileVerification(
                challenge.challengeId, code
            ))
        } catch (error: HttpException) {
            // A 401 drops the challenge so a new code must be requested; other HTTP errors keep it
            // for a retry, and the error is rethrown either way.
            if (error.code() == 401) {
                session.clearMobileChallenge()
            }
            throw error
        }.also {
            // Whatever status comes back is stored, but the challenge is kept unless it is
            // VERIFIED.
            session.mobileClaimStatus = it.status
            if (it.status == "VERIFIED") session.clearMobileChallenge()
        }
    }

    fun mobileChallenge(): MobileChallenge? = session.mobileChallenge()

    /** Clears the stored onboarding attempt. */
    fun onboardingConverged() = session.clearOnboardingAttempt()
}
