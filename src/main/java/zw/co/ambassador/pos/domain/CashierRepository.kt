/*
 * Runs a cashier's shift: opening it with a float, recording cash paid in or out, summarising
 * expected cash and closing it with a counted amount. Each change runs inside one Room
 * transaction. It first passes the authority checks, then writes the domain row and a PENDING
 * outbox row carrying a JSON payload. Last, it stores the device state with nextSequence raised by
 * one, so each outbox event from a device takes the next sequence number. The summary derives
 * expected cash live from sales and movements until close freezes it on the session.
 */
package zw.co.ambassador.pos.domain

import androidx.room.withTransaction
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import java.time.Clock
import java.util.UUID
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.CashMovement
import zw.co.ambassador.pos.data.CashierSession
import zw.co.ambassador.pos.data.DeviceState
import zw.co.ambassador.pos.data.LicenseEntitlement
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.StaffEntitlement
import zw.co.ambassador.pos.data.SyncOutbox
import zw.co.ambassador.pos.network.CashMovementPayload
import zw.co.ambassador.pos.network.CashierSessionClosedPayload
import zw.co.ambassador.pos.network.CashierSessionOpenedPayload

class CashierRepository(
    private val db: AppDatabase,
    private val licenseAuthority: LicenseAuthority,
    private val staffVerifier: StaffEntitlementVerifier?,
    private val time: TrustedTime,
    private val ids: () -> String = { UUID.randomUUID().toString() }
) {
    // Uses a license verifier built around a lambda that returns null for every input, and no
    // staff verifier. With staffVerifier null, the SHOP_KEEPER check in authority can never pass,
    // so only other roles get through.
    constructor(
        db: AppDatabase,
        clock: Clock = Clock.systemUTC(),
        ids: () -> String = { UUID.randomUUID().toString() }
    ) : this(
        db = db,
        licenseAuthority = BackendLicenseVerifier(EntitlementVerifier { null }),
        staffVerifier = null,
        time = ClockTrustedTime(clock),
        ids = ids
    )

    private val dao = db.dao()
    // One reflective Moshi instance builds the adapter for each of the three payload types.
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    suspend fun current(shop: String, user: String): CashierSession? = dao.currentSession(shop, user)

    suspend fun history(shop: String): List<CashierSession> = dao.cashierSessionsNow(shop)

    // While expectedCashAtClose is null, the expected cash is openingFloat + cash sales + pay-ins
    // − pay-outs; for example 50 + 120 + 10 − 30 = 150. Once close has stored a value, that stored
    // figure is returned instead, while the totals are still read fresh.
    suspend fun summary(session: CashierSession): CashSummary {
        val sales = dao.cashSales(session.id)
        val payIn = dao.cashMovementTotal(session.id, "PAY_IN")
        val payOut = dao.cashMovementTotal(session.id, "PAY_OUT")
        return CashSummary(session, sales, payIn, payOut, session.expectedCashAtClose ?: session.openingFloat + sales + payIn - payOut)
    }

    // The checks run in order: license, then shop ownership and the active shop, then staff
    // authority, then the device. allowExpired skips only the license check. The returned
    // entitlements are stamped onto the records and outbox rows the caller writes.
    private suspend fun authority(owner: LocalOwner, shop: LocalShop, actor: OperatingContext, allowExpired: Boolean = false): Triple<DeviceState, LicenseEntitlement?, StaffEntitlement?> {
        val now = time.now()
        val entitlement = dao.license()
        check(allowExpired || licenseAuthority.canTrade(entitlement, owner.id, shop.id, now)) { "A valid signed license is required" }
        check(shop.ownerId == owner.id && actor.ownerId == owner.id && actor.activeShopId == shop.id) { "You don't have access to this shop" }
        val staffEntitlement = if (actor.role == "SHOP_KEEPER") dao.staffEntitlement(owner.id, actor.userId) else null
        if (actor.role == "SHOP_KEEPER") {
            // The staff window includes validFrom and excludes validUntil. The shop must exactly
            // match one comma-separated entry in authorizedShopIds, with no trimming of spaces.
            check(staffEntitlement != null && staffVerifier?.verify(staffEntitlement, owner.id, actor.userId) == true && !now.isBefore(staffEntitlement.validFrom) && now.isBefore(staffEntitlement.validUntil) && shop.id in staffEntitlement.authorizedShopIds.split(',')) { "Valid staff authority is required" }
        }
        // Without a device on the context, fall back to the device registered on this install
        val deviceId = actor.deviceId ?: dao.device()?.registeredDeviceId ?: error("Device is not registered for this USER")
        // The device id resolved above must have a stored state row, since that row supplies the
        // sequence counter.
        val state = dao.registeredDevice(deviceId) ?: error("Device state is not initialized")
        return Triple(state, entitlement, staffEntitlement)
    }

    suspend fun open(owner: LocalOwner, shop: LocalShop, context: OperatingContext, openingFloat: BigDecimal, currency: String = "USD"): OpenedShift =
        db.withTransaction {
            require(openingFloat >= BigDecimal.ZERO)
            // If a session is already current for this user and shop, its ids are returned without
            // the authority checks and without writing anything. This makes a repeated open
            // harmless, though the float is still validated first.
            dao.currentSession(shop.id, context.userId)?.let { return@withTransaction OpenedShift(it.id, it.openEventId, it.openDeviceSequence) }
            val (state, entitlement, staffEntitlement) = authority(owner, shop, context)
            val at = time.now()
            val sessionId = ids()
            val syncId = ids()
            // The device's nextSequence is used as both openDeviceSequence and the outbox
            // sequence. For example, with nextSequence 7 the session and outbox both get 7 and the
            // device is saved with 8.
            val session = CashierSession(sessionId, owner.id, shop.id, context.userId, checkNotNull(state.registeredDeviceId), currency, openingFloat, at, "OPEN", openEventId = syncId, openDeviceSequence = state.nextSequence, entitlementId = entitlement?.id, staffEntitlementId = staffEntitlement?.id)
            val payload = moshi.adapter(CashierSessionOpenedPayload::class.java).toJson(CashierSessionOpenedPayload(sessionId, openingFloat.toPlainString(), currency))
            dao.putCashierSession(session)
            dao.putOutbox(SyncOutbox(syncId, session.deviceId, sessionId, owner.id, shop.id, "CashierSessionOpened", payload, state.nextSequence, "PENDING", 0, at, at, null, null, entitlement?.id, staffEntitlement?.id))
            dao.putDevice(state.copy(nextSequence = state.nextSequence + 1, updatedAt = at))
            OpenedShift(sessionId, syncId, state.nextSequence)
        }

    suspend fun movement(owner: LocalOwner, shop: LocalShop, context: OperatingContext, type: String, amount: BigDecimal, reason: String, note: String?): RecordedCashMovement =
        db.withTransaction {
            require(amount > BigDecimal.ZERO)
            // Any type other than PAY_IN selects the pay-out reasons here. The next check then
            // rejects any type that is neither PAY_IN nor PAY_OUT.
            val allowed = if (type == "PAY_IN") setOf("ADDITIONAL_FLOAT", "RETURNED_CASH", "CORRECTION", "OTHER") else setOf("PETTY_CASH", "CASH_REMOVAL", "SHOP_EXPENSE", "CORRECTION", "OTHER")
            require(type in setOf("PAY_IN", "PAY_OUT") && reason in allowed)
            val session = dao.currentSession(shop.id, context.userId) ?: error("Start your shift before recording cash.")
            check(session.status == "OPEN") { "This shift is already closed" }
            val (state, entitlement, staffEntitlement) = authority(owner, shop, context)
            // A movement can only be recorded from the device that opened the session.
            check(session.deviceId == state.registeredDeviceId)
            val at = time.now(); val movementId = ids(); val syncId = ids()
            // A blank note is stored as null, and the payload reuses that normalised note.
            val movement = CashMovement(movementId, session.id, owner.id, shop.id, type, amount, session.currency, reason, note?.takeIf { it.isNotBlank() }, at, context.userId, session.deviceId, syncId, state.nextSequence, entitlement?.id, staffEntitlement?.id)
            val payload = moshi.adapter(CashMovementPayload::class.java).toJson(CashMovementPayload(movementId, session.id, amount.toPlainString(), session.currency, reason, movement.note))
            dao.putCashMovement(movement)
            dao.putOutbox(SyncOutbox(syncId, session.deviceId, movementId, owner.id, shop.id, if (type == "PAY_IN") "CashPaidIn" else "CashPaidOut", payload, state.nextSequence, "PENDING", 0, at, at, null, null, entitlement?.id, staffEntitlement?.id))
            dao.putDevice(state.copy(nextSequence = state.nextSequence + 1, updatedAt = at))
            RecordedCashMovement(movementId, syncId, state.nextSequence)
        }

    suspend fun close(owner: LocalOwner, shop: LocalShop, context: OperatingContext, actual: BigDecimal, reason: String?, note: String?): ClosedShift =
        db.withTransaction {
            require(actual >= BigDecimal.ZERO); val session = dao.currentSession(shop.id, context.userId) ?: error("There is no open shift to close")
            // compareTo treats 0 and 0.00 as equal, so only a real difference needs a reason. For
            // example, an expected 150 against an actual 145 gives a variance of −5, which
            // requires one.
            val summary = summary(session); val variance = actual - summary.expectedCash
            require(variance.compareTo(BigDecimal.ZERO) == 0 || !reason.isNullOrBlank()) { "Explain the cash difference before closing" }
            // Closing is allowed after the license lapses, so a shift can always be cashed up. The
            // access, staff and device checks still apply.
            val state = authority(owner, shop, context, allowExpired = true).first
            check(session.deviceId == state.registeredDeviceId)
            val at = time.now(); val cashUpId = ids(); val syncId = ids()
            // The cash-up id and the outbox sync id are generated separately.
            val closed = session.copy(status = "CLOSED", expectedCashAtClose = summary.expectedCash, actualCash = actual, variance = variance, varianceReason = reason?.takeIf { it.isNotBlank() }, varianceNote = note?.takeIf { it.isNotBlank() }, cashUpId = cashUpId, closedAt = at, closeEventId = syncId, closeDeviceSequence = state.nextSequence, syncState = "PENDING")
            val payload = moshi.adapter(CashierSessionClosedPayload::class.java).toJson(CashierSessionClosedPayload(cashUpId, session.id, actual.toPlainString(), closed.varianceReason, closed.varianceNote))
            // The outbox row carries the entitlement ids saved at open, not those just checked.
            // The row is keyed to the session id rather than the cash-up id.
            dao.putCashierSession(closed); dao.putOutbox(SyncOutbox(syncId, session.deviceId, session.id, owner.id, shop.id, "CashierSessionClosed", payload, state.nextSequence, "PENDING", 0, at, at, null, null, session.entitlementId, session.staffEntitlementId))
            // The counter is advanced last, inside the same transaction, so a failure in any
            // earlier write leaves the sequence unused.
            dao.putDevice(state.copy(nextSequence = state.nextSequence + 1, updatedAt = at))
            ClosedShift(session.id, cashUpId, syncId, state.nextSequence)
        }
}
