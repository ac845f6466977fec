/**
 * Backend stand-in for tests and the start, NOT the real server.
 *
 * A small HTTP server on 127.0.0.1 (a free port) that answers AmbassadorApi from in-memory state.
 * Sign-in is a plain stand-in. Licensing always refuses: entitlements are signed with the stand-in's
 * own random Ed25519 key ("stand-in-key"), which the app does not trust, unless a test swaps in its
 * own key with [signEntitlementsWith]. EcoCash payments stay PENDING until a test calls
 * [markPaymentPaid].
 */
package zw.co.ambassador.pos.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.InetAddress
import java.security.PrivateKey
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import zw.co.ambassador.pos.network.ExactDecimalJsonAdapter

class BackendStandIn {
    private val moshi = Moshi.Builder().add(ExactDecimalJsonAdapter).add(KotlinJsonAdapterFactory()).build()
    private val json = moshi.adapter(Any::class.java).serializeNulls()
    private val state = StandInState(moshi)
    private val router = Router().apply { accountRoutes(state); shopRoutes(state); reportRoutes(state) }
    private val server = MockWebServer()

    /** Binds 127.0.0.1 on a free port; returns the base URL, ending with "/". */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() = server.shutdown()

    /** The only way an EcoCash payment becomes SUCCESSFUL; it starts the PAID licence period its quote priced. */
    fun markPaymentPaid(paymentId: String) = synchronized(state) { state.payPayment(paymentId) }

    /** Test-only: sign licence and staff entitlements with a test's own Ed25519 key instead of the stand-in's. */
    fun signEntitlementsWith(keyId: String, privateKey: PrivateKey) = synchronized(state) {
        state.keyId = keyId
        state.signingKey = privateKey
    }

    /** Gives [mobile] a sign-in PIN, creating that user if needed (same effect as PUT me/pin). */
    fun setPin(mobile: String, pin: String) = synchronized(state) {
        state.userFor(mobile).apply { this.pin = pin; failedPins = 0; lockedUntil = null }
        Unit
    }

    /** The code the last mobile verification request "sent" by SMS. */
    fun lastVerificationCode(): String? = synchronized(state) { state.lastVerificationCode }

    /** Marks a device REVOKED: its trust read says so, and it can no longer register or upload. */
    fun revokeDevice(deviceId: String) = synchronized(state) {
        requireNotNull(state.devices[deviceId]) { "No device $deviceId" }.status = "REVOKED"
    }

    /** Adds an ACTIVE shop to a business (the API has no shop creation; copying needs a second shop); returns its id. */
    fun addShop(ownerId: String, name: String): String = synchronized(state) {
        require(state.owners.containsKey(ownerId)) { "No business $ownerId" }
        ShopRec(newId(), ownerId, name, now()).also {
            state.shops[it.id] = it
            state.record(ownerId, null, "SHOP", it.id, mapOf("id" to it.id, "ownerId" to ownerId, "name" to name, "status" to it.status))
        }.id
    }

    /** Current stock of a product, from the movements held. */
    fun stockOf(shopId: String, productId: String): String = synchronized(state) { state.stock(shopId, productId).qty() }

    /** Opens a stock exception (and its STOCK_COUNT_REQUIRED action request) for a product; returns the exception id. */
    fun raiseStockException(shopId: String, productId: String): String = synchronized(state) {
        val shop = requireNotNull(state.shops[shopId]) { "No shop $shopId" }
        state.openException(shop.ownerId, shopId, productId, "COUNT_REQUESTED", state.stock(shopId, productId), "stand-in").id
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return respond(404, mapOf("code" to "NOT_FOUND"))
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val text = request.body.readUtf8()
        return synchronized(state) {
            try {
                val (handler, vars) = router.match(request.method.orEmpty(), segments) ?: notFound("Route ${url.encodedPath}")
                when (val result = Call(url, request.headers, text, vars, moshi, state.tokens).handler()) {
                    is Reply -> MockResponse().setResponseCode(result.code).setHeader("Content-Type", result.contentType)
                        .apply { result.headers.forEach { (k, v) -> setHeader(k, v) } }.setBody(result.body)
                    Unit, null -> MockResponse().setResponseCode(204)
                    else -> respond(200, result)
                }
            } catch (e: HttpError) {
                respond(e.code, e.body)
            } catch (e: Exception) {
                respond(500, mapOf("code" to "STAND_IN_ERROR", "message" to e.toString()))
            }
        }
    }

    private fun respond(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toJson(body))
}
