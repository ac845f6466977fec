/**
 * Backend stand-in for tests and the start, NOT the real server: the small HTTP plumbing (routes,
 * path variables, JSON bodies, error replies) that [BackendStandIn] answers through.
 */
package zw.co.ambassador.pos.stubs

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import java.io.IOException
import java.math.BigDecimal
import okhttp3.Headers
import okhttp3.HttpUrl

/** An error reply: [code] with the JSON [body]. */
internal class HttpError(val code: Int, val body: Map<String, Any?>) : RuntimeException(body["message"]?.toString())

internal fun fail(code: Int, errorCode: String, message: String, vararg extra: Pair<String, Any?>): Nothing =
    throw HttpError(code, mapOf("code" to errorCode, "message" to message) + extra)

internal fun badRequest(message: String): Nothing = fail(400, "INVALID_REQUEST", message)
internal fun notFound(what: String): Nothing = fail(404, "NOT_FOUND", "$what was not found")
internal fun forbidden(): Nothing = fail(403, "FORBIDDEN", "You don't have access to this")

/** A non-JSON reply, or one with its own status and headers. */
internal class Reply(
    val code: Int,
    val body: String,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

/** One incoming request, with the route's path variables and the bearer token lookup. */
internal class Call(
    val url: HttpUrl,
    val headers: Headers,
    private val text: String,
    private val vars: Map<String, String>,
    private val moshi: Moshi,
    private val tokens: Map<String, Token>,
) {
    operator fun get(name: String): String = vars.getValue(name)
    fun query(name: String): String? = url.queryParameter(name)?.takeIf { it.isNotBlank() }
    fun intQuery(name: String, default: Int): Int =
        query(name)?.let { it.toIntOrNull() ?: badRequest("$name must be a whole number") } ?: default

    /** The session named by `Authorization: Bearer <token>`; 401 without a known token. */
    val token: Token by lazy {
        val value = headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        value?.let(tokens::get) ?: fail(401, "UNAUTHENTICATED", "Sign in to continue")
    }

    fun <T> body(type: Class<T>): T = try {
        moshi.adapter(type).fromJson(text)
    } catch (e: JsonDataException) {
        badRequest(e.message ?: "Malformed body")
    } catch (e: JsonEncodingException) {
        badRequest(e.message ?: "Malformed body")
    } catch (e: IOException) {
        badRequest("A JSON body is required")
    } ?: badRequest("A JSON body is required")
}

internal inline fun <reified T> Call.body(): T = body(T::class.java)

/** Routes like `api/v1/shops/{shop}/products`; a handler's result is JSON, a [Reply], or Unit (204). */
internal class Router {
    private class Route(val method: String, val parts: List<String>, val handler: Call.() -> Any?)
    private val routes = mutableListOf<Route>()

    fun get(pattern: String, handler: Call.() -> Any?) = add("GET", pattern, handler)
    fun post(pattern: String, handler: Call.() -> Any?) = add("POST", pattern, handler)
    fun put(pattern: String, handler: Call.() -> Any?) = add("PUT", pattern, handler)

    private fun add(method: String, pattern: String, handler: Call.() -> Any?) {
        routes += Route(method, pattern.split('/'), handler)
    }

    fun match(method: String, segments: List<String>): Pair<Call.() -> Any?, Map<String, String>>? {
        for (route in routes) {
            if (route.method != method || route.parts.size != segments.size) continue
            val vars = mutableMapOf<String, String>()
            val matched = route.parts.indices.all { i ->
                val part = route.parts[i]
                if (part.startsWith("{")) { vars[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (matched) return route.handler to vars
        }
        return null
    }
}

/** Decimal text checked at the edge; quantities and money travel as strings. */
internal fun decimal(value: String?, field: String): BigDecimal =
    value?.trim()?.toBigDecimalOrNull() ?: badRequest("$field must be a decimal number")

internal fun BigDecimal.qty(): String = if (signum() == 0) "0" else stripTrailingZeros().toPlainString()
internal fun BigDecimal.money(): String = setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
