/*
 * Builds a business report for a shop selection and period, taking it from the server first, then
 * from a cached copy, then from local sales. load calls remote, which fetches the required
 * dashboard and optional sections, stores them as one JSON payload under a key made from the
 * selection and owner, and flags the report partial when the server's scope differs from the
 * requested shops. If that fails, the cached payload is read back and pending local sales are
 * added to its totals; with no cache, local builds a dashboard-only payload. period gives the
 * half-open window used by local and reconcilePending, and report turns any payload into a
 * BusinessReport.
 */
package zw.co.ambassador.pos.domain

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.data.ReportCache
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.CurrencyAmount
import zw.co.ambassador.pos.network.DashboardReport
import zw.co.ambassador.pos.network.ExactDecimalJsonAdapter
import zw.co.ambassador.pos.network.ReportMetadata
import zw.co.ambassador.pos.network.ReportScope

/**
 * Every timestamp, period and cache time comes from clock, so a fixed Clock pins all periods and
 * cachedAt values computed here.
 */
class ReportRepository(
    private val db: AppDatabase,
    private val api: AmbassadorApi,
    private val clock: Clock = Clock.systemUTC(),
) {
    private val dao = db.dao()
    /**
     * One adapter writes and reads the whole CachedReportPayload; ExactDecimalJsonAdapter is added
     * before the reflective factory, so Moshi asks it first for the types it handles.
     */
    private val adapter = Moshi.Builder()
        .add(ExactDecimalJsonAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(CachedReportPayload::class.java)

    suspend fun load(
        owner: String,
        authorizedShopIds: List<String>,
        selection: ReportSelection,
        refresh: Boolean = true,
    ): BusinessReport {
        // The key depends on both selection and owner, so each owner keeps separate cache entries
        // for the same selection.
        val key = selection.key(owner)
        if (refresh) {
            // Any exception from the remote path ends up here, including a failed cache write or
            // an unparseable timestamp, so the cache or local data is used instead. Cancellation
            // is passed on.
            runCatching { return remote(owner, authorizedShopIds, selection, key) }
                .onFailure { if (it is CancellationException) throw it }
        }
        // Without a fresh server report, fall back to the cached one, then to local data.
        val cached = dao.reportCache(key)?.let { adapter.fromJson(it.payload) }
        if (cached != null) {
            // The entry is read a second time for its flags; checkNotNull throws
            // IllegalStateException if it vanished between the two reads. The report is partial
            // when the entry was stored as incomplete, and its time is the entry's cachedAt rather
            // than now.
            val latest = checkNotNull(dao.reportCache(key))
            return report(reconcilePending(owner, selection, cached), online = false, !latest.isComplete, latest.cachedAt)
        }
        // Reached when refresh is false or remote failed, and no cache entry exists or its payload
        // parsed to null.
        return local(owner, authorizedShopIds, selection)
    }

    private suspend fun remote(
        owner: String,
        authorizedShopIds: List<String>,
        selection: ReportSelection,
        key: String,
    ): BusinessReport {
        val shopId = selection.shopId
        val range = selection.range.name
        val from = selection.from?.toString()
        val to = selection.to?.toString()
        val timezone = selection.timezone
        // Unlike the sections below, a failure here leaves remote, and load then falls back.
        val dashboard = api.reportDashboard(shopId, range, from, to, timezone)
        // Only the dashboard is required; the other sections are left empty when they fail.
        val summary = runCatching { api.reportSalesSummary(shopId, range, from, to, timezone) }.getOrNull()
        val trend = runCatching { api.reportSalesTrend(shopId, range, from, to, timezone) }.getOrNull()
        val byShop = runCatching { api.reportSalesByShop(shopId, range, from, to, timezone) }.getOrNull()
        val byProduct = runCatching { api.reportSalesByProduct(shopId, range, from, to, timezone) }.getOrNull()
        val sales = runCatching { api.reportSales(shopId, range, from, to, timezone) }.getOrNull()
        // Stock and stock exceptions are requested without range, from or to, so they do not
        // follow the selected period.
        val stock = runCatching { api.reportStock(shopId, timezone) }.getOrNull()
        val exceptions = runCatching { api.reportStockExceptions(shopId, timezone) }.getOrNull()
        val movements = runCatching { api.reportStockMovements(shopId, range, from, to, timezone) }.getOrNull()
        val sessions = runCatching { api.reportSessions(shopId, range, from, to, timezone) }.getOrNull()
        val variance = runCatching { api.reportVariance(shopId, range, from, to, timezone) }.getOrNull()
        val payload = CachedReportPayload(
            dashboard,
            summary,
            trend,
            byShop,
            byProduct,
            sales?.items.orEmpty(),
            sales?.nextCursor,
            stock,
            exceptions,
            movements?.items.orEmpty(),
            movements?.nextCursor,
            sessions?.items.orEmpty(),
            sessions?.nextCursor,
            variance,
        )
        // requested is the single selected shop, or every authorized shop. Both lists are sorted,
        // so order does not matter: scope [b, a] against authorized [a, b] is complete, while
        // scope [a] against [a, b] is partial. Duplicates are kept, so counts must match too.
        val scopeIds = dashboard.metadata.scope.shopIds.sorted()
        val requested = shopId?.let(::listOf) ?: authorizedShopIds
        val complete = scopeIds == requested.sorted()
        val now = clock.instant()
        // Only the first pages of sales, movements and sessions are stored, each with its next
        // cursor, so moreSales can continue from a cached report.
        dao.putReportCache(
            ReportCache(
                cacheKey = key,
                ownerId = owner,
                shopIds = scopeIds.joinToString(","),
                range = range,
                timezone = timezone,
                generatedAt = Instant.parse(dashboard.metadata.generatedAt),
                dataThrough = Instant.parse(dashboard.metadata.dataThrough),
                isComplete = complete,
                payload = adapter.toJson(payload),
                cachedAt = now,
            ),
        )
        return report(payload, online = true, partial = !complete, cachedAt = now)
    }

    private suspend fun local(
        owner: String,
        authorizedShopIds: List<String>,
        selection: ReportSelection,
    ): BusinessReport {
        val shopIds = selection.shopId?.let(::listOf) ?: authorizedShopIds
        // Sales of all shops are joined without removing duplicates.
        val sales = shopIds.flatMap { dao.sales(it) }
        val now = clock.instant()
        val period = period(selection, now)
        // The period is half-open: a sale exactly at the end instant falls into the next period.
        // Only completed sales count: waiting to sync, synced, or completed as the server sent them.
        val completed = sales.filter {
            it.status in setOf("AWAITING_RECONCILIATION", "SYNCED", "COMPLETED") &&
                !it.occurredAt.isBefore(period.first) && it.occurredAt < period.second
        }
        // generatedAt and dataThrough are both the current clock time, read twice. Every completed
        // sale is grouped under the one code USD, so salesAmount has at most one entry and is
        // empty when no sale matched. Stock attention and open shift counts ignore the period and
        // count current OPEN or ACKNOWLEDGED exceptions and OPEN sessions.
        val dashboard = DashboardReport(
            metadata = ReportMetadata(
                clock.instant().toString(),
                clock.instant().toString(),
                selection.timezone,
                ReportScope(
                    type = if (selection.shopId == null) "ALL_AUTHORIZED_SHOPS" else "SHOP",
                    shopIds = shopIds,
                ),
            ),
            salesAmount = completed.groupBy { "USD" }.map { (currency, rows) ->
                CurrencyAmount(currency, rows.fold(BigDecimal.ZERO) { total, sale -> total + sale.total })
            },
            transactionCount = completed.size.toLong(),
            stockAttentionCount = shopIds.sumOf { shopId ->
                dao.stockExceptionHistory(shopId).count { it.status in setOf("OPEN", "ACKNOWLEDGED") }
            }.toLong(),
            openCashierShiftCount = shopIds.sumOf { shopId ->
                dao.cashierSessionsNow(shopId).count { it.status == "OPEN" }
            }.toLong(),
            cashVarianceSummary = emptyList(),
        )
        // Only the dashboard is filled; all cursors are null, so moreSales returns such a report
        // unchanged.
        val cachedPayload = CachedReportPayload(
            dashboard,
            null,
            null,
            null,
            null,
            emptyList(),
            null,
            null,
            null,
            emptyList(),
            null,
            emptyList(),
            null,
            null,
        )
        // A single shop, or an all-shops selection that resolves to one shop, counts as complete;
        // two or more authorized shops are flagged partial.
        return report(
            payload = cachedPayload,
            online = false,
            partial = selection.shopId == null && shopIds.size > 1,
            cachedAt = clock.instant(),
        )
    }

    /**
     * Returns current unchanged when there is no sales cursor. Otherwise it fetches the next page
     * with the same selection, appends it, and keeps the first copy of any repeated saleId. The
     * new cursor is the page's nextCursor, and null ends paging. API errors reach the caller, and
     * the result is not cached.
     */
    suspend fun moreSales(
        owner: String,
        shops: List<String>,
        selection: ReportSelection,
        current: BusinessReport,
    ): BusinessReport {
        val cursor = current.salesCursor ?: return current
        val page = api.reportSales(selection.shopId, selection.range.name, selection.from?.toString(), selection.to?.toString(), selection.timezone, cursor)
        return current.copy(
            sales = (current.sales + page.items).distinctBy { it.saleId },
            salesCursor = page.nextCursor,
            updatedAt = clock.instant(),
            online = true,
        )
    }

    // Adds completed sales still waiting to sync to the cached dashboard totals.
    private suspend fun reconcilePending(
        owner: String,
        selection: ReportSelection,
        payload: CachedReportPayload,
    ): CachedReportPayload {
        // The window is computed from the current time, so a cached TODAY report only gains sales
        // from today's period.
        val period = period(selection, clock.instant())
        val selectedShops = selection.shopId?.let(::setOf)
        // Pending SaleCompleted events from the outbox are matched to their stored sales. A sale
        // counts only while it still waits for reconciliation, falls in the window, and is not
        // already in the cached sales list, which holds only the loaded pages. distinctBy drops a
        // sale referenced by several events.
        val pending = dao.unsynchronized(owner)
            .filter { it.eventType == "SaleCompleted" && (selectedShops == null || selectedShops.contains(it.shopId)) }
            .mapNotNull { dao.sale(it.aggregateId)?.sale }
            .filter { sale ->
                sale.status == "AWAITING_RECONCILIATION" &&
                    !sale.occurredAt.isBefore(period.first) &&
                    sale.occurredAt < period.second &&
                    payload.sales.none { synced -> synced.saleId == sale.id }
            }
            .distinctBy { it.id }
        if (pending.isEmpty()) return payload
        // Example: cached totals {USD: 100} and pending sales of 5 and 7.50 give {USD: 112.50},
        // and transactionCount rises by 2.
        val pendingByCurrency = pending.groupBy { "USD" }.mapValues { (_, rows) ->
            rows.fold(BigDecimal.ZERO) { total, sale -> total + sale.total }
        }
        val synced = payload.dashboard.salesAmount.associate { it.currency to it.amount }
        // A pending currency missing from the cached totals first gets a zero entry so it still
        // appears; cached currencies keep their order and new ones follow.
        val amounts = (synced + (pendingByCurrency.keys - synced.keys).associateWith { BigDecimal.ZERO })
            .map { (currency, amount) ->
                CurrencyAmount(currency, amount + (pendingByCurrency[currency] ?: BigDecimal.ZERO))
            }
        return payload.copy(
            dashboard = payload.dashboard.copy(
                salesAmount = amounts,
                transactionCount = payload.dashboard.transactionCount + pending.size,
            ),
        )
    }

    /**
     * Any type other than "sales" exports variance.
     */
    suspend fun export(type: String, selection: ReportSelection): ReportExport {
        val response = if (type == "sales") {
            api.exportSales(selection.shopId, selection.range.name, selection.from?.toString(), selection.to?.toString(), selection.timezone)
        } else {
            api.exportVariance(selection.shopId, selection.range.name, selection.from?.toString(), selection.to?.toString(), selection.timezone)
        }
        // An unsuccessful response or a Content-Type not starting with text/csv throws, and so
        // does a missing Content-Type.
        if (!response.isSuccessful || response.headers()["Content-Type"]?.startsWith("text/csv") != true) {
            throw IllegalStateException("Couldn't export that report")
        }
        val disposition = response.headers()["Content-Disposition"]
        // Example: attachment; filename="sales report.csv" yields "sales report.csv", then the
        // space becomes "-", giving "sales-report.csv". Slashes and other characters outside
        // letters, digits, dot, underscore and hyphen are also replaced. With no match the name is
        // ambassador-<type>.csv.
        val filename = Regex("filename=\"?([^\";]+)").find(disposition.orEmpty())
            ?.groupValues
            ?.get(1)
            ?.replace(Regex("[^A-Za-z0-9._-]"), "-")
            ?: "ambassador-$type.csv"
        // The whole body is read into memory; a null body throws IllegalStateException.
        return ReportExport(filename, checkNotNull(response.body()).bytes())
    }

    /**
     * Returns a start-inclusive, end-exclusive pair of instants at local midnights in the
     * selection's timezone; an unknown zone id makes ZoneId.of throw. Example: in a UTC+2 zone at
     * 01:00 local, TODAY runs from 22:00 UTC of the previous UTC day to 22:00 UTC the next.
     * LAST_7_DAYS covers today plus the six days before it. CUSTOM uses from and to as given and
     * throws IllegalStateException if either is null.
     */
    fun period(selection: ReportSelection, now: Instant): Pair<Instant, Instant> {
        val zone = ZoneId.of(selection.timezone)
        val today = now.atZone(zone).toLocalDate()
        return when (selection.range) {
            ReportRange.TODAY -> today.atStartOfDay(zone).toInstant() to today.plusDays(1).atStartOfDay(zone).toInstant()
            ReportRange.YESTERDAY -> today.minusDays(1).atStartOfDay(zone).toInstant() to today.atStartOfDay(zone).toInstant()
            ReportRange.THIS_MONTH -> today.withDayOfMonth(1).atStartOfDay(zone).toInstant() to today.withDayOfMonth(1).plusMonths(1).atStartOfDay(zone).toInstant()
            ReportRange.LAST_7_DAYS -> today.minusDays(6).atStartOfDay(zone).toInstant() to today.plusDays(1).atStartOfDay(zone).toInstant()
            ReportRange.CUSTOM -> checkNotNull(selection.from) to checkNotNull(selection.to)
        }
    }

    /**
     * Copies every payload section unchanged and uses cachedAt as the report's updatedAt.
     */
    private fun report(
        payload: CachedReportPayload,
        online: Boolean,
        partial: Boolean,
        cachedAt: Instant,
    ) = BusinessReport(
        dashboard = payload.dashboard,
        summary = payload.summary,
        trend = payload.trend,
        byShop = payload.byShop,
        byProduct = payload.byProduct,
        sales = payload.sales,
        salesCursor = payload.salesCursor,
        stock = payload.stock,
        exceptions = payload.exceptions,
        movements = payload.movements,
        movementCursor = payload.movementCursor,
        sessions = payload.sessions,
        sessionCursor = payload.sessionCursor,
        variance = payload.variance,
        online = online,
        partial = partial,
        updatedAt = cachedAt,
    )
}
