package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import zw.co.ambassador.pos.data.InventoryMovement
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.data.StockCount
import zw.co.ambassador.pos.data.SyncOutbox
import zw.co.ambassador.pos.network.StockCountPayload

internal suspend fun InventoryRepository.countStock(
    counted: BigDecimal,
    note: String?,
    owner: LocalOwner,
    shop: LocalShop,
    product: LocalProduct,
    context: OperatingContext
): StockCountResult {
    require(counted >= BigDecimal.ZERO); validateText(note, 1000)
    val authority = authority(owner, shop, product, context)
    val before = dao.stockNow(shop.id, product.id)
    val delta = counted - before
    // compareTo ignores scale, so a count of 5.00 against stock of 5 yields no movement id and no
    // correction movement.
    val countId = ids(); val moveId = if (delta.compareTo(BigDecimal.ZERO) == 0) null else ids()
    val operationId = ids(); val at = time.now()
    val payload = StockCountPayload(countId, moveId, product.id, before.toPlainString(), counted.toPlainString(), delta.toPlainString(), at.toString(), note?.takeIf(String::isNotBlank))
    dao.putStockCount(StockCount(countId, shop.id, product.id, before, counted, delta, at, context.userId, authority.deviceId, authority.device.nextSequence, note, moveId))
    // The resulting balance equals counted: before 12, counted 9 gives delta -3 and balance 9.
    if (moveId!=null) dao.putMovement(InventoryMovement(moveId, shop.id, product.id, "STOCK_COUNT_CORRECTION", delta, "STOCK_COUNT", countId, at, context.userId, authority.deviceId, null, note, "COUNT_VARIANCE", before + delta, null, "PENDING"))
    dao.putOutbox(SyncOutbox(operationId, authority.deviceId, countId, owner.id, shop.id, "StockCounted", moshi.adapter(StockCountPayload::class.java).toJson(payload), authority.device.nextSequence, "PENDING", 0, at, at, null, null, authority.entitlement.id, authority.staff?.id))
    // Bumped only after the count and outbox rows took the current sequence, so both share it and
    // the next operation gets a fresh one.
    dao.putDevice(authority.device.copy(nextSequence = 1L + authority.device.nextSequence, updatedAt = at))
    return StockCountResult(countId, moveId, operationId, authority.device.nextSequence, before, counted, delta, before + delta)
}
