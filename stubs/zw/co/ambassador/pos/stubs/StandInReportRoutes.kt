/**
 * Backend stand-in for tests and the start, NOT the real server: business reports and CSV exports
 * computed from the sales, stock and shifts the stand-in holds, and the action centre with its
 * support conversations.
 */
package zw.co.ambassador.pos.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import zw.co.ambassador.pos.network.ActionRequestPage
import zw.co.ambassador.pos.network.ActionRequestView
import zw.co.ambassador.pos.network.CashVarianceReport
import zw.co.ambassador.pos.network.CashVarianceRow
import zw.co.ambassador.pos.network.CashierSessionReportRow
import zw.co.ambassador.pos.network.CurrencyAmount
import zw.co.ambassador.pos.network.DashboardReport
import zw.co.ambassador.pos.network.EscalationRequest
import zw.co.ambassador.pos.network.ProductSales
import zw.co.ambassador.pos.network.ReportMetadata
import zw.co.ambassador.pos.network.ReportScope
import zw.co.ambassador.pos.network.SaleReportRow
import zw.co.ambassador.pos.network.SalesByProductReport
import zw.co.ambassador.pos.network.SalesByShopReport
import zw.co.ambassador.pos.network.SalesSummaryReport
import zw.co.ambassador.pos.network.SalesSummaryRow
import zw.co.ambassador.pos.network.SalesTrendReport
import zw.co.ambassador.pos.network.ShopSales
import zw.co.ambassador.pos.network.StockExceptionReportRow
import zw.co.ambassador.pos.network.StockExceptionsReport
import zw.co.ambassador.pos.network.StockMovementReportRow
import zw.co.ambassador.pos.network.StockReport
import zw.co.ambassador.pos.network.StockReportRow
import zw.co.ambassador.pos.network.SupportConversationView
import zw.co.ambassador.pos.network.SupportMessageRequest
import zw.co.ambassador.pos.network.SupportMessageView
import zw.co.ambassador.pos.network.SupportRecommendedAction
import zw.co.ambassador.pos.network.TrendBucket
import zw.co.ambassador.pos.network.VarianceSummary

/** What a report covers: its shops, the half-open period [from, to) and the zone its days are cut in. */
private class Scope(val shops: List<ShopRec>, val from: Instant, val to: Instant, val zone: ZoneId, val range: String, val metadata: ReportMetadata) {
    val ids = shops.map { it.id }.toSet()
    fun covers(at: Instant) = !at.isBefore(from) && at.isBefore(to)
}

/** The shopId sent (when the caller may see it) or every shop of the caller's business; range as the app computes it. */
private fun Call.scope(s: StandInState, ranged: Boolean = true): Scope {
    val zone = try { ZoneId.of(query("timezone") ?: "Africa/Harare") } catch (_: DateTimeException) { badRequest("Unknown timezone") }
    val shops = query("shopId")?.let { listOf(s.shop(token, it)) } ?: s.visibleShops(token)
    val today = Instant.now().atZone(zone).toLocalDate()
    val range = if (ranged) query("range") ?: badRequest("range is required") else "NOW"
    val (from, to) = when (range) {
        "TODAY" -> today.atStartOfDay(zone) to today.plusDays(1).atStartOfDay(zone)
        "YESTERDAY" -> today.minusDays(1).atStartOfDay(zone) to today.atStartOfDay(zone)
        "LAST_7_DAYS" -> today.minusDays(6).atStartOfDay(zone) to today.plusDays(1).atStartOfDay(zone)
        "THIS_MONTH" -> today.withDayOfMonth(1).atStartOfDay(zone) to today.withDayOfMonth(1).plusMonths(1).atStartOfDay(zone)
        "CUSTOM" -> instant(query("from"), "from").atZone(zone) to instant(query("to"), "to").atZone(zone)
        "NOW" -> today.atStartOfDay(zone) to today.plusDays(1).atStartOfDay(zone)
        else -> badRequest("Unknown range $range")
    }
    if (!from.isBefore(to)) badRequest("from must be before to")
    val at = now().toString()
    val type = if (query("shopId") != null) "SHOP" else "ALL_AUTHORIZED_SHOPS"
    return Scope(shops, from.toInstant(), to.toInstant(), zone, range, ReportMetadata(at, at, zone.id, ReportScope(type, shops.map { it.id })))
}

/** A ReportPage as a map: the generic class can't be written from its runtime type alone. */
private fun reportPage(metadata: ReportMetadata, page: Pair<List<Any>, String?>) =
    mapOf("metadata" to metadata, "items" to page.first, "nextCursor" to page.second)

/** An offset cursor over [rows]. */
private fun <T> Call.page(rows: List<T>): Pair<List<T>, String?> {
    val offset = query("cursor")?.let { it.toIntOrNull() ?: badRequest("Unknown cursor") } ?: 0
    val limit = intQuery("limit", 50).coerceIn(1, 200)
    val end = minOf(rows.size, offset + limit)
    return rows.subList(minOf(offset, end), end) to (if (end < rows.size) end.toString() else null)
}

private fun StandInState.salesIn(scope: Scope) =
    sales.values.filter { it.shopId in scope.ids && it.payload.status == "COMPLETED" && scope.covers(it.occurredAt) }.sortedByDescending { it.occurredAt }

private fun StandInState.closedIn(scope: Scope) =
    shifts.values.filter { it.shopId in scope.ids && it.closedAt?.let(scope::covers) == true }.sortedByDescending { it.closedAt }

private fun sum(values: List<BigDecimal>) = values.fold(BigDecimal.ZERO, BigDecimal::add)
private fun SaleRec.total() = BigDecimal(payload.total)

private fun StandInState.stockRows(scope: Scope) = products.values.filter { it.shopId in scope.ids }.map { p ->
    val quantity = stock(p.shopId, p.id)
    val attention = when { quantity.signum() < 0 -> "NEGATIVE"; quantity.signum() == 0 -> "OUT_OF_STOCK"; quantity <= BigDecimal(5) -> "LOW"; else -> "OK" }
    StockReportRow(p.shopId, p.id, p.name, quantity, attention, movements.lastOrNull { it.productId == p.id }?.occurredAt)
}

private fun varianceTotals(shifts: List<ShiftRec>) = shifts.groupBy { it.currency }.map { (currency, rows) ->
    val variances = rows.map { it.variance ?: BigDecimal.ZERO }
    VarianceSummary(currency, sum(variances), sum(variances.filter { it.signum() < 0 }).negate(), sum(variances.filter { it.signum() > 0 }),
        variances.count { it.signum() < 0 }.toLong(), variances.count { it.signum() > 0 }.toLong(), variances.count { it.signum() == 0 }.toLong())
}

private fun StandInState.userName(userId: String) = users[userId]?.let { it.displayName ?: it.mobile } ?: userId

private fun StandInState.saleRows(scope: Scope) = salesIn(scope).map {
    SaleReportRow(it.payload.saleId, it.shopId, shops.getValue(it.shopId).name, it.currency, it.total(), it.quantity,
        it.payload.cashierSessionId, it.payload.createdByUserId, it.occurredAt.toString())
}

private fun StandInState.varianceRows(scope: Scope) = closedIn(scope).map {
    CashVarianceRow(it.id, it.shopId, shops.getValue(it.shopId).name, it.userId, userName(it.userId), it.closedAt.toString(), it.currency,
        it.expected!!, it.actual!!, it.variance!!, it.varianceReason, it.varianceNote)
}

private fun csv(header: List<String>, rows: List<List<Any?>>): String = (listOf(header) + rows).joinToString("\r\n", postfix = "\r\n") { row ->
    row.joinToString(",") { cell ->
        val text = when (cell) { null -> ""; is BigDecimal -> cell.toPlainString(); else -> cell.toString() }
        if (text.any { it in ",\"\r\n" }) "\"" + text.replace("\"", "\"\"") + "\"" else text
    }
}

private fun Call.export(scope: Scope, name: String, body: String) = Reply(200, body, "text/csv; charset=utf-8", mapOf(
    "Content-Disposition" to "attachment; filename=\"ambassador-$name-${scope.range.lowercase()}-${scope.from.atZone(scope.zone).toLocalDate()}.csv\""))

internal fun Router.reportRoutes(s: StandInState) {
    get("api/v1/reports/dashboard") {
        val scope = scope(s)
        val sales = s.salesIn(scope)
        DashboardReport(scope.metadata, sales.groupBy { it.currency }.map { (c, rows) -> CurrencyAmount(c, sum(rows.map { it.total() })) },
            sales.size.toLong(), s.stockRows(scope).count { it.attentionStatus != "OK" }.toLong(),
            s.shifts.values.count { it.shopId in scope.ids && it.status == "OPEN" }.toLong(), varianceTotals(s.closedIn(scope)))
    }
    get("api/v1/reports/sales/summary") {
        val scope = scope(s)
        SalesSummaryReport(scope.metadata, s.salesIn(scope).groupBy { it.currency }.map { (c, rows) ->
            val gross = sum(rows.map { it.total() })
            SalesSummaryRow(c, gross, rows.size.toLong(), sum(rows.map { it.quantity }), gross.divide(rows.size.toBigDecimal(), 2, RoundingMode.HALF_UP))
        })
    }
    get("api/v1/reports/sales/trend") {
        val scope = scope(s)
        val sales = s.salesIn(scope)
        val hourly = Duration.between(scope.from, scope.to) <= Duration.ofDays(2)
        val unit = if (hourly) ChronoUnit.HOURS else ChronoUnit.DAYS
        val starts = generateSequence(scope.from.atZone(scope.zone)) { it.plus(1, unit) }.takeWhile { it.toInstant().isBefore(scope.to) }.toList()
        val buckets = sales.map { it.currency }.ifEmpty { listOf("USD") }.distinct().flatMap { currency ->
            starts.map { start ->
                val end = minOf(start.plus(1, unit).toInstant(), scope.to)
                val rows = sales.filter { it.currency == currency && !it.occurredAt.isBefore(start.toInstant()) && it.occurredAt.isBefore(end) }
                TrendBucket(start.toInstant().toString(), end.toString(), currency, sum(rows.map { it.total() }), rows.size.toLong())
            }
        }
        SalesTrendReport(scope.metadata, if (hourly) "HOUR" else "DAY", buckets)
    }
    get("api/v1/reports/sales/by-shop") {
        val scope = scope(s)
        val sales = s.salesIn(scope)
        SalesByShopReport(scope.metadata, scope.shops.flatMap { shop ->
            val mine = sales.filter { it.shopId == shop.id }
            mine.groupBy { it.currency }.ifEmpty { mapOf("USD" to emptyList()) }.map { (c, rows) ->
                ShopSales(shop.id, shop.name, c, sum(rows.map { it.total() }), rows.size.toLong())
            }
        })
    }
    get("api/v1/reports/sales/by-product") {
        val scope = scope(s)
        val lines = s.salesIn(scope).flatMap { sale -> sale.payload.items.filter { it.productId != null }.map { sale to it } }
        SalesByProductReport(scope.metadata, lines.groupBy { (sale, item) -> item.productId!! to sale.currency }.map { (key, rows) ->
            ProductSales(key.first, s.products[key.first]?.name ?: rows.first().second.productNameSnapshot, key.second,
                sum(rows.map { BigDecimal(it.second.quantity) }), sum(rows.map { BigDecimal(it.second.lineTotal) }),
                rows.map { it.first.payload.saleId }.distinct().size.toLong())
        }.sortedByDescending { it.salesAmount })
    }
    get("api/v1/reports/sales/detail") {
        val scope = scope(s)
        reportPage(scope.metadata, page(s.saleRows(scope)))
    }
    get("api/v1/reports/stock") {
        val scope = scope(s, ranged = false)
        StockReport(scope.metadata, s.stockRows(scope))
    }
    get("api/v1/reports/stock/exceptions") {
        val scope = scope(s, ranged = false)
        StockExceptionsReport(scope.metadata, s.exceptions.values.filter { it.shopId in scope.ids }.map {
            StockExceptionReportRow(it.id, it.shopId, it.productId, s.products[it.productId]?.name ?: it.productId, it.type, it.status,
                BigDecimal(it.resultingQuantity), it.detectedAt, it.updatedAt)
        })
    }
    get("api/v1/reports/stock/movements") {
        val scope = scope(s)
        val rows = s.movements.filter { it.shopId in scope.ids && scope.covers(Instant.parse(it.occurredAt)) }.reversed().map {
            StockMovementReportRow(it.id, it.shopId, it.productId, s.products[it.productId]?.name ?: it.productId, it.movementType,
                BigDecimal(it.quantity), it.resultingQuantity?.let(::BigDecimal), it.reason, it.reference, it.note, it.occurredAt, it.recordedByUserId)
        }
        reportPage(scope.metadata, page(rows))
    }
    get("api/v1/reports/cashier-sessions") {
        val scope = scope(s)
        val rows = s.shifts.values.filter { it.shopId in scope.ids && scope.covers(it.openedAt) }.sortedByDescending { it.openedAt }.map {
            CashierSessionReportRow(it.id, it.shopId, s.shops.getValue(it.shopId).name, it.userId, s.userName(it.userId), it.openedAt.toString(),
                it.closedAt?.toString(), it.status, it.currency, it.openingFloat, s.cashSales(it), s.cashTotal(it, "PAY_IN"),
                s.cashTotal(it, "PAY_OUT"), s.expectedCash(it), it.actual, it.variance, it.varianceReason, it.varianceNote)
        }
        reportPage(scope.metadata, page(rows))
    }
    get("api/v1/reports/cash-variance") {
        val scope = scope(s)
        val (items, next) = page(s.varianceRows(scope))
        CashVarianceReport(scope.metadata, varianceTotals(s.closedIn(scope)), items, next)
    }
    get("api/v1/reports/sales/detail/export") {
        val scope = scope(s)
        export(scope, "sales", csv(listOf("sale_id", "shop_id", "shop_name", "occurred_at", "cashier_user_id", "cashier_session_id", "currency", "quantity_sold", "total"),
            s.saleRows(scope).map { listOf(it.saleId, it.shopId, it.shopName, it.occurredAt, it.cashierUserId, it.cashierSessionId, it.currency, it.quantitySold, it.total) }))
    }
    get("api/v1/reports/cash-variance/export") {
        val scope = scope(s)
        export(scope, "cash-variance", csv(listOf("session_id", "shop_id", "shop_name", "cashier", "closed_at", "currency", "expected_cash", "actual_cash", "variance", "variance_reason", "variance_note"),
            s.varianceRows(scope).map { listOf(it.sessionId, it.shopId, it.shopName, it.cashierDisplayName, it.closedAt, it.currency, it.expectedCash, it.actualCash, it.variance, it.varianceReason, it.varianceNote) }))
    }
    actionRoutes(s)
}

private fun StandInState.visibleActions(token: Token) = actions.values.filter { a ->
    owners[a.ownerId]?.userId == token.userId || (a.shopId != null && staffs(token.userId, a.shopId))
}

private fun Call.action(s: StandInState): ActionRequestView = s.visibleActions(token).firstOrNull { it.id == this["id"] } ?: notFound("Action request")

private fun Call.conversation(s: StandInState): SupportConversationView {
    val conversation = s.conversations[this["id"]] ?: notFound("Conversation")
    if (s.visibleActions(token).none { it.id == conversation.actionRequestId }) notFound("Conversation")
    return conversation
}

/** The assistant's answer, built from what the merchant wrote and the action it is about. */
private fun reply(action: ActionRequestView, text: String): SupportMessageView {
    val item = action.entityName ?: "the product"
    val number = Regex("-?\\d+(?:\\.\\d+)?").find(text)?.value
    val body = if (number != null) {
        "You mentioned $number. If that is what is on the shelf for $item, open $item, choose Count stock and enter $number: " +
            "the stock is corrected and this request closes."
    } else {
        "Thanks for \"${text.take(120)}\". To clear this request, count $item at ${action.shopName ?: "the shop"} and record it under Count stock."
    }
    return SupportMessageView(newId(), "ASSISTANT", body,
        listOf(SupportRecommendedAction("COUNT_STOCK", action.shopId, action.entityId)), now().toString())
}

private fun StandInState.save(c: SupportConversationView) = c.copy(updatedAt = now().toString()).also { conversations[it.id] = it }

private fun Router.actionRoutes(s: StandInState) {
    get("api/v1/action-requests") {
        val scope = query("scope") ?: "active"
        val mine = s.visibleActions(token)
        val unresolved = mine.filter { it.status != "RESOLVED" }
        val chosen = when (scope) { "active" -> unresolved; "resolved" -> mine.filter { it.status == "RESOLVED" }; else -> badRequest("scope is active or resolved") }
            .sortedByDescending { it.updatedAt }
        val page = intQuery("page", 0).coerceAtLeast(0)
        val size = intQuery("size", 25).coerceIn(1, 100)
        ActionRequestPage(chosen.drop(page * size).take(size), page, size, chosen.size.toLong(), unresolved.size.toLong())
    }
    get("api/v1/action-requests/{id}") { action(s) }
    post("api/v1/action-requests/{id}/viewed") {
        val a = action(s)
        if (a.status != "OPEN") a else a.copy(status = "VIEWED", viewedAt = now().toString(), updatedAt = now().toString()).also { s.actions[it.id] = it }
    }
    post("api/v1/action-requests/{id}/started") {
        val a = action(s)
        if (a.status !in setOf("OPEN", "VIEWED")) a else a.copy(status = "IN_PROGRESS", viewedAt = a.viewedAt ?: now().toString(),
            startedAt = now().toString(), updatedAt = now().toString()).also { s.actions[it.id] = it }
    }
    post("api/v1/action-requests/{id}/support") {
        val a = action(s)
        s.conversations.values.firstOrNull { it.actionRequestId == a.id } ?: run {
            val at = now().toString()
            val greeting = SupportMessageView(newId(), "ASSISTANT", "${a.title}: ${a.merchantMessage} Tell me what you found and I will help you clear it.",
                listOf(SupportRecommendedAction("COUNT_STOCK", a.shopId, a.entityId)), at)
            SupportConversationView(newId(), a.id, "ASSISTANT", "ACTIVE", a.merchantName, a.shopName, a.entityName, a.type,
                listOf(greeting), at, at, mapOf("actionType" to a.type, "messageCount" to 1))
                .also { s.conversations[it.id] = it }
        }
    }
    get("api/v1/support/conversations/{id}") { conversation(s) }
    post("api/v1/support/conversations/{id}/messages") {
        val c = conversation(s)
        val text = body<SupportMessageRequest>().body.trim()
        if (text.isEmpty() || text.length > 2000) badRequest("A message is 1 to 2000 characters")
        val mine = SupportMessageView(newId(), "MERCHANT", text, emptyList(), now().toString())
        val answer = if (c.mode == "HUMAN") {
            SupportMessageView(newId(), "SYSTEM", "Your message is with the support team. A person will reply here.", emptyList(), now().toString())
        } else reply(s.actions.getValue(c.actionRequestId), text)
        val messages = c.messages + mine + answer
        s.save(c.copy(messages = messages, handoffSummary = c.handoffSummary + ("messageCount" to messages.size)))
    }
    post("api/v1/support/conversations/{id}/retry") {
        val c = conversation(s)
        val last = c.messages.lastOrNull { it.sender == "MERCHANT" } ?: return@post c
        if (c.mode == "HUMAN") return@post c
        // The assistant answers the merchant's last message again.
        s.save(c.copy(messages = c.messages + reply(s.actions.getValue(c.actionRequestId), last.body), state = "ACTIVE"))
    }
    post("api/v1/support/conversations/{id}/escalate") {
        val c = conversation(s)
        val reason = body<EscalationRequest>().reason ?: "Merchant asked for a person"
        val a = s.actions.getValue(c.actionRequestId)
        s.actions[a.id] = a.copy(escalatedAt = now().toString(), escalationReason = reason, updatedAt = now().toString())
        val note = SupportMessageView(newId(), "SYSTEM", "A person from support will take over this conversation.", emptyList(), now().toString())
        s.save(c.copy(mode = "HUMAN", state = "WAITING_FOR_HUMAN", messages = c.messages + note,
            handoffSummary = c.handoffSummary + mapOf("reason" to reason, "messageCount" to c.messages.size + 1,
                "lastMerchantMessage" to (c.messages.lastOrNull { it.sender == "MERCHANT" }?.body ?: ""))))
    }
}
