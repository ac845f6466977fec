package zw.co.ambassador.pos.domain

import java.math.BigDecimal

import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.SyncOutbox
import zw.co.ambassador.pos.network.StockOperationPayload

internal suspend fun InventoryRepository.operate(
    quantity: BigDecimal,
    reference: String?,
    note: String?,
    kind: StockOperation,
    reason: String?,
    owner: LocalOwner,
    shop: LocalShop,
    product: LocalProduct,
    context: OperatingContext
): StockOperationResult {
    // Quantity is a magnitude, so zero or negative throws. The direction comes from kind alone.
    require(quantity > BigDecimal.ZERO)
    validateText(reference, 100)
    validateText(note, 1_000)
    if (kind == StockOperation.ADJUSTMENT_INCREASE || kind == StockOperation.ADJUSTMENT_DECREASE) {
        // Adjustments need one of these reasons. A null reason fails here too.
        require(reason in setOf("CORRECTION", "FOUND_STOCK", "DATA_ENTRY_CORRECTION", "OTHER"))
    }
    val authority = authority(owner, shop, product, context)
    val before = dao.stockNow(shop.id, product.id)
    // Decrease, damage and loss reduce stock. For example, before 10 with DAMAGE 3 gives
    // stockAfter 7.
    val signedQuantity = if (kind == StockOperation.ADJUSTMENT_DECREASE || kind == StockOperation.DAMAGE || kind == StockOperation.LOSS) {
        quantity.negate()
    } else quantity
    val operationId = ids()
    val movementId = ids()
    val outboxId = ids()
    val createdAt = time.now()
    val movementType = when (kind) {
        StockOperation.RECEIPT -> "STOCK_RECEIPT"
        StockOperation.ADJUSTMENT_INCREASE -> "ADJUSTMENT_INCREASE"
        StockOperation.ADJUSTMENT_DECREASE -> "ADJUSTMENT_DECREASE"
        StockOperation.DAMAGE -> "DAMAGE"
        StockOperation.LOSS -> "LOSS"
    }
    val eventType = when (kind) {
        StockOperation.RECEIPT -> "StockReceived"
        StockOperation.ADJUSTMENT_INCREASE, StockOperation.ADJUSTMENT_DECREASE -> "StockAdjusted"
        StockOperation.DAMAGE -> "StockDamaged"
        StockOperation.LOSS -> "StockLost"
    }
    // The payload keeps the unsigned quantity, so 2.500 is sent as "2.5". Direction is carried
    // explicitly only for adjustments; for other kinds the event type implies it.
    val payload = StockOperationPayload(
        operationId, movementId, product.id, quantity.stripTrailingZeros().toPlainString(),
        createdAt.toString(), reference?.ifBlank { null }, note?.ifBlank { null },
        when (kind) {
            StockOperation.ADJUSTMENT_INCREASE -> "INCREASE"
            StockOperation.ADJUSTMENT_DECREASE -> "DECREASE"
            else -> null
        },
        reason
    )
    val stockAfter = before + signedQuantity
    dao.putMovement(InventoryMovement(
        movementId, shop.id, product.id, movementType, signedQuantity, "OPERATION", operationId,
        createdAt, context.userId, authority.deviceId, reference, note, reason, stockAfter, null,
        "PENDING"
    ))
    dao.putOutbox(SyncOutbox(
        outboxId, authority.deviceId, operationId, owner.id, shop.id, eventType,
        moshi.adapter(StockOperationPayload::class.java).toJson(payload), authority.device.nextSequence,
        "PENDING", 0, createdAt, createdAt, null, null, authority.entitlement.id,
        authority.staff?.id
    ))
    // The outbox row and the result use the current sequence. The device row stores the
    // incremented value, so the following operation gets the next number.
    dao.putDevice(authority.device.copy(nextSequence = authority.device.nextSequence + 1, updatedAt = createdAt))
    return StockOperationResult(
        operationId = operationId,
        movementId = movementId,
        outboxId = outboxId,
        eventSequence = authority.device.nextSequence,
        stockBefore = before,
        stockAfter = stockAfter
    )
}
