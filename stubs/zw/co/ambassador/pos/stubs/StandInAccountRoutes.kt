/**
 * Backend stand-in for tests and the start, NOT the real server: sign-in (a plain stand-in: PIN
 * login, onboarding tokens, device refresh), onboarding, mobile claim, devices, licensing (its
 * entitlements are never signed by a key the app trusts; EcoCash payments stay PENDING until a test
 * calls [BackendStandIn.markPaymentPaid]) and staff.
 */
package zw.co.ambassador.pos.stubs

import java.math.BigDecimal
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import zw.co.ambassador.pos.network.AssignStaffRequest
import zw.co.ambassador.pos.network.AssignmentResult
import zw.co.ambassador.pos.network.CompleteMobileVerification
import zw.co.ambassador.pos.network.DeviceRefreshRequest
import zw.co.ambassador.pos.network.DeviceRequest
import zw.co.ambassador.pos.network.DeviceTokenResponse
import zw.co.ambassador.pos.network.DeviceView
import zw.co.ambassador.pos.network.FrictionlessOwnerRequest
import zw.co.ambassador.pos.network.FrictionlessOwnerResult
import zw.co.ambassador.pos.network.InitiatePayment
import zw.co.ambassador.pos.network.InvitationView
import zw.co.ambassador.pos.network.LicenseStatusView
import zw.co.ambassador.pos.network.MobileClaimView
import zw.co.ambassador.pos.network.MobileVerificationChallenge
import zw.co.ambassador.pos.network.OnboardingStatus
import zw.co.ambassador.pos.network.OwnerView
import zw.co.ambassador.pos.network.PaymentView
import zw.co.ambassador.pos.network.PinLoginRequest
import zw.co.ambassador.pos.network.QuoteLine
import zw.co.ambassador.pos.network.RenewalQuote
import zw.co.ambassador.pos.network.SetPinRequest
import zw.co.ambassador.pos.network.ShopView
import zw.co.ambassador.pos.network.TokenResponse

private const val MAX_PIN_ATTEMPTS = 5
private const val ACCESS_SECONDS = 3600L
private val PRICE_PER_SHOP = BigDecimal("10.00")
private val random = SecureRandom()

internal fun DeviceRec.view(withToken: Boolean) = DeviceView(id, ownerId, userId, installationId, status,
    trustedAt.toString(), lastSeenAt.toString(), status == "ACTIVE", refreshToken.takeIf { withToken },
    refreshExpiresAt.toString().takeIf { withToken })

private fun UserRec.claim() = MobileClaimView(claimId, mobile, claimStatus, claimedAt.toString(),
    verifiedAt?.toString(), null, claimRevision)

private fun validName(value: String, what: String): String =
    value.trim().takeIf { it.isNotEmpty() && it.length <= 200 } ?: badRequest("Enter a $what of up to 200 characters")

internal fun Router.accountRoutes(s: StandInState) {
    get("actuator/health") { mapOf("status" to "UP") }

    put("api/v1/me/pin") {
        val pin = body<SetPinRequest>().pin
        if (!Regex("\\d{6}").matches(pin)) badRequest("A PIN is 6 digits")
        s.users.getValue(token.userId).apply { this.pin = pin; failedPins = 0; lockedUntil = null }
        Unit
    }

    post("api/v1/auth/pin/login") {
        val request = body<PinLoginRequest>()
        val user = s.userByMobile(request.mobileNumber) ?: fail(401, "INVALID_CREDENTIALS", "Mobile number or PIN is not right")
        val lockedFor = user.lockedUntil?.let { Duration.between(Instant.now(), it).seconds }
        if (lockedFor != null && lockedFor > 0) fail(423, "PIN_LOCKED", "Too many incorrect PINs", "retryAfterSeconds" to lockedFor)
        val pin = user.pin ?: fail(409, "PIN_NOT_SET", "This account has no sign-in PIN yet")
        if (pin != request.pin) {
            user.failedPins++
            val remaining = MAX_PIN_ATTEMPTS - user.failedPins
            if (remaining <= 0) {
                user.failedPins = 0
                user.lockedUntil = Instant.now().plusSeconds(300)
                fail(423, "PIN_LOCKED", "Too many incorrect PINs", "retryAfterSeconds" to 300)
            }
            fail(401, "INVALID_PIN", "That PIN isn't right", "attemptsRemaining" to remaining)
        }
        user.failedPins = 0
        TokenResponse(s.issueToken(user.id, s.defaultOwner(user.id)), "Bearer", ACCESS_SECONDS, user.id)
    }

    post("api/v1/auth/device-refresh") {
        val request = body<DeviceRefreshRequest>()
        val device = s.devices[request.deviceId]
        // A revoked device may still rotate, so the app learns of the revocation from the trust read.
        if (device == null || device.refreshToken != request.refreshToken || device.refreshExpiresAt.isBefore(Instant.now())) {
            fail(401, "INVALID_REFRESH_TOKEN", "Sign in again on this device")
        }
        device.refreshToken = "srt-" + newId()
        device.refreshExpiresAt = now().plus(Duration.ofDays(30))
        device.lastSeenAt = now()
        DeviceTokenResponse(s.issueToken(device.userId, device.ownerId), "Bearer", ACCESS_SECONDS, device.userId,
            device.id, device.refreshToken, device.refreshExpiresAt.toString())
    }

    get("api/v1/me/devices/{id}/trust") {
        val device = s.devices[this["id"]]?.takeIf { it.userId == token.userId } ?: notFound("Device")
        device.view(withToken = false)
    }

    post("api/v1/owners/{id}/devices") {
        val owner = s.memberOf(token, this["id"])
        val installationId = body<DeviceRequest>().installationId.takeIf { it.isNotBlank() } ?: badRequest("installationId is required")
        s.device(owner, s.users.getValue(token.userId), installationId).apply { lastSeenAt = now() }.view(withToken = true)
    }

    get("api/v1/me/onboarding-status") {
        val user = s.users.getValue(token.userId)
        val state = when {
            s.shops.values.any { it.status == "ACTIVE" && s.canSee(user.id, it) } -> "EXISTING_AUTHORIZED_USER"
            s.owners.values.any { it.userId == user.id } || s.assignments.values.any { it.userId == user.id } ||
                s.invitations.values.any { it.mobileNumber == user.mobile && it.status == "PENDING" } -> "EXISTING_USER_WITH_INCOMPLETE_AUTHORITY"
            else -> "NEW_UNPROVISIONED_USER"
        }
        OnboardingStatus(state)
    }

    post("api/v1/onboarding/owners/frictionless") {
        val request = body<FrictionlessOwnerRequest>()
        val mobile = normalizeMobile(request.mobileNumber) ?: badRequest("Enter a Zimbabwe mobile number")
        val business = validName(request.businessName, "business name")
        val shopName = validName(request.shopName, "shop name")
        if (request.operationId.isBlank() || request.installationId.isBlank()) badRequest("operationId and installationId are required")
        s.onboardings[request.operationId]?.let { (sentBy, result) ->
            if (sentBy != mobile) fail(409, "OPERATION_CONFLICT", "This operationId was used for another request")
            return@post result
        }
        val user = s.userFor(mobile)
        val existing = s.owners.values.firstOrNull { it.userId == user.id }
        if (existing != null) {
            val continuation = request.continuationToken
            if (continuation == null) {
                val issued = "cont-" + newId()
                s.continuations[issued] = user.id
                fail(409, "BUSINESS_EXISTS", "This mobile number already has a business.",
                    "existingShopName" to s.shops.values.first { it.ownerId == existing.id }.name, "continuationToken" to issued)
            }
            if (s.continuations.remove(continuation) != user.id) fail(409, "CONTINUATION_INVALID", "Start again to add another business")
        }
        val (owner, shop) = s.createBusiness(user, business, shopName)
        val device = s.device(owner, user, request.installationId)
        val licence = s.licences.getValue(owner.id)
        FrictionlessOwnerResult(request.operationId, user.id, owner.id, shop.id, licence.accountId, licence.periodId,
            licence.entitlementId, device.id, request.installationId, user.claimStatus, licence.type, "VALID",
            licence.validFrom.toString(), licence.validUntil.toString(), "USD", s.issueToken(user.id, owner.id), "Bearer",
            ACCESS_SECONDS, device.refreshToken, device.refreshExpiresAt.toString(), "CREATED",
        ).also { s.onboardings[request.operationId] = mobile to it }
    }

    get("api/v1/owners/{id}") {
        val owner = s.ownedBy(token, this["id"])
        OwnerView(owner.id, owner.name, owner.mobile, "ACTIVE", owner.createdAt.toString())
    }

    get("api/v1/me/shops") {
        s.visibleShops(token).map { ShopView(it.id, it.ownerId, it.name, it.status, it.createdAt.toString()) }
    }

    get("api/v1/me/mobile-claim") { s.users.getValue(token.userId).claim() }

    post("api/v1/me/mobile-claim/verification/request") {
        val user = s.users.getValue(token.userId)
        if (user.claimStatus == "VERIFIED") fail(409, "ALREADY_VERIFIED", "This mobile number is already verified")
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        val challenge = ChallengeRec(newId(), user.id, code, now().plus(Duration.ofMinutes(10)))
        s.challenges[challenge.id] = challenge
        s.lastVerificationCode = code
        // The delivery reference is made up locally from the first eight characters of the
        // challenge id, upper-cased. It points to no message, because nothing is sent.
        MobileVerificationChallenge(challenge.id, challenge.expiresAt.toString(), "SMS-" + challenge.id.take(8).uppercase())
    }

    post("api/v1/me/mobile-claim/verification/complete") {
        val request = body<CompleteMobileVerification>()
        val user = s.users.getValue(token.userId)
        val challenge = s.challenges[request.challengeId]?.takeIf { it.userId == user.id } ?: notFound("Verification request")
        if (challenge.expiresAt.isBefore(Instant.now())) fail(410, "CHALLENGE_EXPIRED", "This verification request has expired")
        if (challenge.code != request.code) fail(400, "INVALID_CODE", "That code isn't right")
        s.challenges.remove(challenge.id)
        user.claimStatus = "VERIFIED"
        user.verifiedAt = now()
        user.claimRevision++
        user.claim()
    }

    licensingRoutes(s)
    staffRoutes(s)
}

private fun Router.licensingRoutes(s: StandInState) {
    get("api/v1/owners/{id}/licensing/entitlement") { s.entitlement(s.memberOf(token, this["id"])) }

    // Anyone ever assigned gets their current authority, so a revoked shop keeper converges to no shops.
    get("api/v1/me/owners/{id}/staff-entitlement") { s.staffEntitlement(s.owners[this["id"]] ?: notFound("Business"), token.userId) }

    get("api/v1/owners/{id}/licensing/current") {
        val licence = s.licences.getValue(s.memberOf(token, this["id"]).id)
        LicenseStatusView(if (s.licenceValid(licence)) "VALID" else "EXPIRED", licence.periodId, licence.type,
            licence.validFrom.toString(), licence.validUntil.toString())
    }

    post("api/v1/owners/{id}/licensing/renewal-quotes") {
        val owner = s.ownedBy(token, this["id"])
        val active = s.shops.values.filter { it.ownerId == owner.id && it.status == "ACTIVE" }
        val from = now()
        val until = from.plus(Duration.ofDays(30))
        val lines = active.map { QuoteLine(newId(), it.id, "SHOP_LICENCE", "Shop licence: ${it.name} (30 days)", PRICE_PER_SHOP.money()) }
        val quote = RenewalQuote(newId(), "STANDARD_MONTHLY", from.toString(), until.toString(), "USD",
            PRICE_PER_SHOP.multiply(active.size.toBigDecimal()).money(), "OPEN", from.toString(),
            from.plus(Duration.ofDays(1)).toString(), lines)
        s.quotes[quote.id] = owner.id to quote
        quote
    }

    post("api/v1/owners/{id}/licensing/payments/ecocash") {
        val owner = s.ownedBy(token, this["id"])
        val request = body<InitiatePayment>()
        val quote = s.quotes[request.renewalQuoteId]?.takeIf { it.first == owner.id }?.second ?: notFound("Quote")
        if (quote.status != "OPEN") fail(409, "QUOTE_NOT_OPEN", "This quote was already paid or has a payment under way")
        val payer = request.payerMobileNumber?.let { normalizeMobile(it) ?: badRequest("Enter a Zimbabwe mobile number") } ?: owner.mobile
        s.quotes[quote.id] = owner.id to quote.copy(status = "PAYMENT_PENDING")
        val payment = PaymentView(newId(), quote.id, quote.total, quote.currency, payer, "PENDING", now().toString(),
            "ECO-" + newId().take(8).uppercase(), null)
        s.payments[payment.id] = owner.id to payment
        payment
    }

    get("api/v1/owners/{id}/licensing/payments/{payment}") {
        val owner = s.ownedBy(token, this["id"])
        s.payments[this["payment"]]?.takeIf { it.first == owner.id }?.second ?: notFound("Payment")
    }
}

/** Marks a payment SUCCESSFUL and starts the PAID licence period its quote priced. */
internal fun StandInState.payPayment(paymentId: String) {
    val (ownerId, payment) = payments[paymentId] ?: throw IllegalArgumentException("No payment $paymentId")
    if (payment.status == "SUCCESSFUL") return
    payments[paymentId] = ownerId to payment.copy(status = "SUCCESSFUL")
    val quote = quotes.getValue(payment.quoteId).second
    quotes[quote.id] = ownerId to quote.copy(status = "PAID")
    val licence = LicenceRec(licences.getValue(ownerId).accountId, "PAID", quote.pricePlanId,
        Instant.parse(quote.periodFrom).truncatedTo(ChronoUnit.SECONDS), Instant.parse(quote.periodUntil).truncatedTo(ChronoUnit.SECONDS),
        BigDecimal(quote.total), maxOf(1, quote.lineItems.size))
    licences[ownerId] = licence
    record(ownerId, null, "LICENSE_ENTITLEMENT", licence.entitlementId,
        mapOf("ownerId" to ownerId, "entitlementId" to licence.entitlementId, "type" to "PAID"))
}

private fun Router.staffRoutes(s: StandInState) {
    get("api/v1/owners/{id}/staff/assignments") {
        val owner = s.ownedBy(token, this["id"])
        s.assignments.values.filter { it.ownerId == owner.id }
    }

    post("api/v1/owners/{id}/staff/assignments") {
        val owner = s.ownedBy(token, this["id"])
        val request = body<AssignStaffRequest>()
        val shop = s.shops[request.shopId]?.takeIf { it.ownerId == owner.id } ?: notFound("Shop")
        val mobile = normalizeMobile(request.mobileNumber) ?: badRequest("Enter a Zimbabwe mobile number")
        val name = request.displayName?.trim()?.takeIf { it.isNotEmpty() }
        val user = s.users.values.firstOrNull { it.mobile == mobile }
        when {
            user?.id == owner.userId -> fail(409, "OWNER_CANNOT_BE_STAFF", "The owner already runs every shop")
            user != null -> s.assignments.values.firstOrNull { it.shopId == shop.id && it.userId == user.id && it.status == "ACTIVE" }
                ?.let { AssignmentResult("ALREADY_ASSIGNED", it, null) }
                ?: AssignmentResult("ASSIGNED", s.assignStaff(owner.id, shop.id, user, name, token.userId), null)
            else -> s.invitations.values.firstOrNull { it.shopId == shop.id && it.mobileNumber == mobile && it.status == "PENDING" }
                ?.let { AssignmentResult("ALREADY_INVITED", null, it) }
                ?: InvitationView(newId(), owner.id, shop.id, mobile, name, "SHOP_KEEPER", "PENDING", now().toString())
                    .also { s.invitations[it.id] = it }.let { AssignmentResult("INVITED", null, it) }
        }
    }

    post("api/v1/owners/{owner}/staff/assignments/{assignment}/revoke") {
        val owner = s.ownedBy(token, this["owner"])
        val assignment = s.assignments[this["assignment"]]?.takeIf { it.ownerId == owner.id } ?: notFound("Assignment")
        if (assignment.status == "REVOKED") return@post assignment
        assignment.copy(status = "REVOKED", revokedAt = now().toString(), revokedByUserId = token.userId,
            authorityRevision = s.bumpRevision(owner.id, assignment.userId)).also { s.assignments[it.id] = it }
    }
}
