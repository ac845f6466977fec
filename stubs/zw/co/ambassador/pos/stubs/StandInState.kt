/**
 * Backend stand-in for tests and the start, NOT the real server: the in-memory state every reply
 * is built from (users, businesses, shops, catalogue, the stock ledger, sales, shifts, licences,
 * staff, action requests) plus the one global change log the sync feed reads.
 */
package zw.co.ambassador.pos.stubs

import com.squareup.moshi.Moshi
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import zw.co.ambassador.pos.network.ActionRequestView
import zw.co.ambassador.pos.network.AssignmentView
import zw.co.ambassador.pos.network.Change
import zw.co.ambassador.pos.network.CustomerView
import zw.co.ambassador.pos.network.InvitationView
import zw.co.ambassador.pos.network.MovementView
import zw.co.ambassador.pos.network.PaymentView
import zw.co.ambassador.pos.network.ProductView
import zw.co.ambassador.pos.network.RenewalQuote
import zw.co.ambassador.pos.network.SaleCompletedPayload
import zw.co.ambassador.pos.network.SignedEntitlementView
import zw.co.ambassador.pos.network.StaffEntitlementView
import zw.co.ambassador.pos.network.StockExceptionView
import zw.co.ambassador.pos.network.SupportConversationView
import zw.co.ambassador.pos.network.SyncAck

internal fun newId(): String = UUID.randomUUID().toString()
internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

/** Zimbabwe mobiles as +2637XXXXXXXX, whichever of the 07 / 2637 / +2637 forms was sent; null if invalid. */
internal fun normalizeMobile(value: String): String? =
    Regex("""(?:\+?263|0)(7\d{8})""").matchEntire(value.trim())?.let { "+263" + it.groupValues[1] }

/** An access token's session: who, and which business it operates in (null: none yet). */
internal data class Token(val userId: String, val ownerId: String?)

internal class UserRec(val id: String, val mobile: String) {
    var pin: String? = null
    var failedPins = 0
    var lockedUntil: Instant? = null
    var displayName: String? = null
    val claimId = newId()
    val claimedAt = now()
    var claimStatus = "UNVERIFIED"
    var verifiedAt: Instant? = null
    var claimRevision = 1L
}

internal class OwnerRec(val id: String, val userId: String, val name: String, val mobile: String, val createdAt: Instant)
internal class ShopRec(val id: String, val ownerId: String, val name: String, val createdAt: Instant, var status: String = "ACTIVE")

internal class DeviceRec(val id: String, val ownerId: String, val userId: String, val installationId: String) {
    var status = "ACTIVE"
    val trustedAt = now()
    var lastSeenAt = now()
    var refreshToken = "srt-" + newId()
    var refreshExpiresAt: Instant = now().plus(Duration.ofDays(30))
}

/** One licence period of a business, with the entitlement issued for it. */
internal class LicenceRec(
    val accountId: String, val type: String, val pricePlanId: String, val validFrom: Instant, val validUntil: Instant,
    val amount: BigDecimal, val maxActiveShops: Int,
) {
    val periodId = newId()
    val entitlementId = newId()
    val issuedAt: Instant = now().truncatedTo(ChronoUnit.SECONDS)
}

internal class SaleRec(
    val ownerId: String, val shopId: String, val deviceId: String, val occurredAt: Instant,
    val payload: SaleCompletedPayload, val currency: String,
) {
    val quantity: BigDecimal get() = payload.items.fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.quantity) }
}

internal class ShiftRec(
    val id: String, val ownerId: String, val shopId: String, val userId: String, val deviceId: String,
    val currency: String, val openingFloat: BigDecimal, val openedAt: Instant,
) {
    var status = "OPEN"
    var expected: BigDecimal? = null
    var actual: BigDecimal? = null
    var variance: BigDecimal? = null
    var varianceReason: String? = null
    var varianceNote: String? = null
    var cashUpId: String? = null
    var closedAt: Instant? = null
}

internal class CashRec(
    val id: String, val shift: ShiftRec, val type: String, val amount: BigDecimal, val reason: String, val note: String?,
    val occurredAt: Instant, val userId: String, val deviceId: String, val entitlementId: String?, val staffEntitlementId: String?,
)

internal class ChallengeRec(val id: String, val userId: String, val code: String, val expiresAt: Instant)
internal class LogEntry(val ownerId: String, val shopId: String?, val change: Change)

/** Everything the stand-in knows. Callers hold the monitor of this object while they touch it. */
internal class StandInState(val moshi: Moshi) {
    val users = linkedMapOf<String, UserRec>()
    val tokens = mutableMapOf<String, Token>()
    val owners = linkedMapOf<String, OwnerRec>()
    val shops = linkedMapOf<String, ShopRec>()
    val devices = linkedMapOf<String, DeviceRec>()
    val licences = mutableMapOf<String, LicenceRec>()
    val onboardings = mutableMapOf<String, Pair<String, Any>>() // operationId -> (mobile, result)
    val continuations = mutableMapOf<String, String>() // continuation token -> userId
    val challenges = mutableMapOf<String, ChallengeRec>()
    var lastVerificationCode: String? = null
    val products = linkedMapOf<String, ProductView>()
    val customers = linkedMapOf<String, CustomerView>()
    val copies = mutableMapOf<String, Any>()
    val movements = mutableListOf<MovementView>()
    val exceptions = linkedMapOf<String, StockExceptionView>()
    val counts = mutableMapOf<String, Any>() // count / authoritative-count operation id -> reply
    val operations = mutableMapOf<String, Map<String, Any?>>() // inventory operation id -> reply
    val sales = linkedMapOf<String, SaleRec>()
    val shifts = linkedMapOf<String, ShiftRec>()
    val cash = mutableListOf<CashRec>()
    val acks = mutableMapOf<String, SyncAck>()
    val sequences = mutableMapOf<String, String>() // "device#sequence" -> eventId
    val assignments = linkedMapOf<String, AssignmentView>()
    val invitations = linkedMapOf<String, InvitationView>()
    val revisions = mutableMapOf<String, Int>() // "owner#user" -> staff authority revision
    val quotes = mutableMapOf<String, Pair<String, RenewalQuote>>() // quoteId -> (ownerId, quote)
    val payments = mutableMapOf<String, Pair<String, PaymentView>>() // paymentId -> (ownerId, payment)
    val actions = linkedMapOf<String, ActionRequestView>()
    val conversations = linkedMapOf<String, SupportConversationView>()
    private val log = mutableListOf<LogEntry>()

    // Entitlements are signed with this key; the app trusts no key of the stand-in's own.
    var keyId = "stand-in-key"
    var signingKey: PrivateKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private

    // ---- people, access ----------------------------------------------------------------------

    fun userByMobile(mobile: String): UserRec? = normalizeMobile(mobile)?.let { m -> users.values.firstOrNull { it.mobile == m } }

    /** Finds or creates the user of [mobile]; a new user takes up the shop invitations sent to it. */
    fun userFor(mobile: String): UserRec {
        val normalized = normalizeMobile(mobile) ?: badRequest("Enter a Zimbabwe mobile number")
        users.values.firstOrNull { it.mobile == normalized }?.let { return it }
        val user = UserRec(newId(), normalized).also { users[it.id] = it }
        invitations.values.filter { it.mobileNumber == normalized && it.status == "PENDING" }.forEach {
            invitations[it.id] = it.copy(status = "ACCEPTED")
            assignStaff(it.ownerId, it.shopId, user, it.displayName, owners.getValue(it.ownerId).userId)
        }
        return user
    }

    fun issueToken(userId: String, ownerId: String?): String = ("sat-" + newId()).also { tokens[it] = Token(userId, ownerId) }

    /** The business a fresh sign-in operates in: the user's newest business, else the first one they staff. */
    fun defaultOwner(userId: String): String? =
        owners.values.lastOrNull { it.userId == userId }?.id
            ?: assignments.values.firstOrNull { it.userId == userId && it.status == "ACTIVE" }?.ownerId

    fun staffs(userId: String, shopId: String) =
        assignments.values.any { it.userId == userId && it.shopId == shopId && it.status == "ACTIVE" }

    fun canSee(userId: String, shop: ShopRec) = owners[shop.ownerId]?.userId == userId || staffs(userId, shop.id)

    fun visibleShops(token: Token): List<ShopRec> =
        shops.values.filter { canSee(token.userId, it) && (token.ownerId == null || it.ownerId == token.ownerId) }

    fun shop(token: Token, shopId: String): ShopRec {
        val shop = shops[shopId] ?: notFound("Shop")
        if (!canSee(token.userId, shop)) forbidden()
        return shop
    }

    /** The business, when the caller owns it. */
    fun ownedBy(token: Token, ownerId: String): OwnerRec {
        val owner = owners[ownerId] ?: notFound("Business")
        if (owner.userId != token.userId) forbidden()
        return owner
    }

    /** The business, when the caller owns it or staffs one of its shops. */
    fun memberOf(token: Token, ownerId: String): OwnerRec {
        val owner = owners[ownerId] ?: notFound("Business")
        if (owner.userId != token.userId && shops.values.none { it.ownerId == ownerId && staffs(token.userId, it.id) }) forbidden()
        return owner
    }

    fun product(shopId: String, productId: String): ProductView =
        products[productId]?.takeIf { it.shopId == shopId } ?: notFound("Product")

    // ---- businesses, licences ----------------------------------------------------------------

    fun createBusiness(user: UserRec, businessName: String, shopName: String): Pair<OwnerRec, ShopRec> {
        val owner = OwnerRec(newId(), user.id, businessName, user.mobile, now()).also { owners[it.id] = it }
        val shop = ShopRec(newId(), owner.id, shopName, now()).also { shops[it.id] = it }
        val start = now().truncatedTo(ChronoUnit.SECONDS)
        licences[owner.id] = LicenceRec(newId(), "FREE", "FREE", start, start.plus(Duration.ofDays(30)), BigDecimal.ZERO, 1)
        return owner to shop
    }

    fun licenceValid(licence: LicenceRec) = now().let { !it.isBefore(licence.validFrom) && it.isBefore(licence.validUntil) }

    fun device(owner: OwnerRec, user: UserRec, installationId: String): DeviceRec =
        devices.values.firstOrNull { it.ownerId == owner.id && it.userId == user.id && it.installationId == installationId }
            ?: DeviceRec(newId(), owner.id, user.id, installationId).also { devices[it.id] = it }

    private fun signed(claims: Map<String, Any?>): Pair<String, String> {
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(moshi.adapter(Map::class.java).toJson(claims).toByteArray(StandardCharsets.UTF_8))
        val signature = Signature.getInstance("Ed25519").run {
            initSign(signingKey)
            update(payload.toByteArray(StandardCharsets.US_ASCII))
            sign()
        }
        return payload to Base64.getUrlEncoder().withoutPadding().encodeToString(signature)
    }

    fun entitlement(owner: OwnerRec): SignedEntitlementView {
        val licence = licences.getValue(owner.id)
        val shopIds = shops.values.filter { it.ownerId == owner.id && it.status == "ACTIVE" }.map { it.id }.sorted()
        val (payload, signature) = signed(linkedMapOf(
            "entitlement_id" to licence.entitlementId, "owner_id" to owner.id, "license_period_id" to licence.periodId,
            "price_plan_id" to licence.pricePlanId, "valid_from" to licence.validFrom.toString(),
            "valid_until" to licence.validUntil.toString(), "authorized_shop_ids" to shopIds,
            "max_active_shops" to licence.maxActiveShops, "issued_at" to licence.issuedAt.toString(),
            "key_id" to keyId, "version" to 1,
        ))
        return SignedEntitlementView(licence.entitlementId, owner.id, licence.periodId, licence.pricePlanId,
            licence.validFrom.toString(), licence.validUntil.toString(), shopIds, licence.maxActiveShops,
            licence.issuedAt.toString(), keyId, 1, payload, signature, "Ed25519")
    }

    /** A shop keeper's signed authority: the shops they are actively assigned to in [owner]. */
    fun staffEntitlement(owner: OwnerRec, userId: String): StaffEntitlementView {
        val revision = revisions["${owner.id}#$userId"] ?: fail(404, "NO_STAFF_AUTHORITY", "You are not staff of this business")
        val licence = licences.getValue(owner.id)
        val shopIds = assignments.values.filter { it.ownerId == owner.id && it.userId == userId && it.status == "ACTIVE" }
            .map { it.shopId }.distinct().sorted()
        val id = "staff-${owner.id}-$userId-r$revision"
        val issuedAt = now().truncatedTo(ChronoUnit.SECONDS).toString()
        val roles = listOf("SHOP_KEEPER")
        val (payload, signature) = signed(linkedMapOf(
            "staff_entitlement_id" to id, "owner_id" to owner.id, "user_id" to userId,
            "license_entitlement_id" to licence.entitlementId, "authorized_shop_ids" to shopIds, "roles" to roles,
            "valid_from" to licence.validFrom.toString(), "valid_until" to licence.validUntil.toString(),
            "authority_revision" to revision, "issued_at" to issuedAt, "key_id" to keyId, "version" to 1,
        ))
        return StaffEntitlementView(id, owner.id, userId, licence.entitlementId, shopIds, roles, issuedAt,
            licence.validFrom.toString(), licence.validUntil.toString(), revision, keyId, "Ed25519", 1, payload, signature)
    }

    fun assignStaff(ownerId: String, shopId: String, user: UserRec, displayName: String?, byUserId: String): AssignmentView {
        val revision = bumpRevision(ownerId, user.id)
        if (displayName != null) user.displayName = displayName
        return AssignmentView(newId(), ownerId, shopId, user.id, user.mobile, displayName, "SHOP_KEEPER", "ACTIVE",
            now().toString(), byUserId, null, null, revision).also { assignments[it.id] = it }
    }

    fun bumpRevision(ownerId: String, userId: String): Int {
        val next = (revisions["$ownerId#$userId"] ?: 0) + 1
        revisions["$ownerId#$userId"] = next
        record(ownerId, null, "STAFF_ENTITLEMENT", userId, mapOf("ownerId" to ownerId, "userId" to userId, "authorityRevision" to next))
        return next
    }

    // ---- change log --------------------------------------------------------------------------

    /** Appends to the one global log; [shopId] null puts the entry on the business-level (licensing) feed. */
    fun record(ownerId: String, shopId: String?, entityType: String, entityId: String, payload: Map<String, Any?>) {
        log += LogEntry(ownerId, shopId, Change(log.size + 1L, entityType, entityId, "UPSERT", payload, now().toString()))
    }

    fun changesAfter(ownerId: String, shopId: String?, cursor: Long, limit: Int): Pair<List<Change>, Long> {
        val matching = log.asSequence().filter { it.change.cursor > cursor && it.ownerId == ownerId && it.shopId == shopId }
            .map { it.change }.take(limit + 1).toList()
        val page = matching.take(limit)
        // A full page resumes after its last entry; otherwise the feed is read to the log's head.
        val next = if (matching.size > limit) page.last().cursor else maxOf(cursor, log.size.toLong())
        return page to next
    }

    @Suppress("UNCHECKED_CAST")
    fun asMap(value: Any): Map<String, Any?> = moshi.adapter(Any::class.java).toJsonValue(value) as Map<String, Any?>

    // ---- stock ledger ------------------------------------------------------------------------

    fun stock(shopId: String, productId: String): BigDecimal =
        movements.filter { it.shopId == shopId && it.productId == productId }.fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.quantity) }

    /** Appends a movement (an existing id is kept as it is) and opens a stock exception when it leaves stock below zero. */
    fun move(
        ownerId: String, shopId: String, productId: String, type: String, quantity: BigDecimal, referenceType: String,
        referenceId: String, occurredAt: Instant, userId: String, deviceId: String?, id: String = newId(),
        reference: String? = null, note: String? = null, reason: String? = null, triggerEventId: String = referenceId,
    ): MovementView {
        movements.firstOrNull { it.id == id }?.let { return it }
        val resulting = stock(shopId, productId) + quantity
        val movement = MovementView(id, shopId, productId, type, quantity.qty(), resulting.qty(), referenceType, referenceId,
            reference, note, reason, occurredAt.toString(), now().toString(), userId, deviceId)
        movements += movement
        record(ownerId, shopId, "INVENTORY_MOVEMENT", id, asMap(movement))
        if (resulting.signum() < 0) openException(ownerId, shopId, productId, "NEGATIVE_STOCK", resulting, triggerEventId)
        return movement
    }

    fun openException(ownerId: String, shopId: String, productId: String, type: String, resulting: BigDecimal, trigger: String): StockExceptionView {
        val at = now().toString()
        val open = exceptions.values.firstOrNull { it.shopId == shopId && it.productId == productId && it.status != "RESOLVED" }
        val exception = open?.copy(resultingQuantity = resulting.qty(), updatedAt = at)
            ?: StockExceptionView(newId(), ownerId, shopId, productId, type, "OPEN", at, resulting.qty(), trigger, at)
        putException(exception)
        if (open == null) raiseCountAction(exception)
        return exception
    }

    fun putException(exception: StockExceptionView) {
        exceptions[exception.id] = exception
        record(exception.ownerId!!, exception.shopId, "STOCK_EXCEPTION", exception.id, asMap(exception))
    }

    fun resolveException(exception: StockExceptionView, userId: String, movementId: String?, note: String?): StockExceptionView {
        val at = now().toString()
        val resolved = exception.copy(status = "RESOLVED", resolvedAt = at, resolvedBy = userId, updatedAt = at,
            resolutionMovementId = movementId, resolutionNote = note,
            resultingQuantity = stock(exception.shopId, exception.productId).qty())
        putException(resolved)
        actions.values.filter { it.sourceId == exception.id && it.status != "RESOLVED" }.forEach {
            actions[it.id] = it.copy(status = "RESOLVED", resolvedAt = at, updatedAt = at,
                resolutionType = "STOCK_EXCEPTION_RESOLVED", resolutionReferenceId = exception.id)
        }
        return resolved
    }

    /** An open stock exception asks the business to count that product. */
    private fun raiseCountAction(exception: StockExceptionView) {
        val shop = shops.getValue(exception.shopId)
        val owner = owners.getValue(shop.ownerId)
        val name = products[exception.productId]?.name ?: "this product"
        val message = when (exception.type) {
            "SALE_EXCEPTION" -> "A sale of $name at ${shop.name} could not be accepted: only ${exception.resultingQuantity} were in stock. Count $name and record what is on the shelf."
            "NEGATIVE_STOCK" -> "$name at ${shop.name} shows ${exception.resultingQuantity} in stock, which is below zero. Count it and record what is on the shelf."
            else -> "Count $name at ${shop.name} and record what is on the shelf."
        }
        val at = now().toString()
        val action = ActionRequestView(newId(), owner.id, shop.id, null, "STOCK_COUNT_REQUIRED", "OPEN",
            if (exception.type == "NEGATIVE_STOCK") "HIGH" else "MEDIUM", "Count $name", message, "PRODUCT",
            exception.productId, "ambassador://stock/count?shopId=${shop.id}&productId=${exception.productId}",
            "STOCK_EXCEPTION", exception.id, at, at, null, null, null, null, null, null, null, owner.name, shop.name, name)
        actions[action.id] = action
    }
}
