package zw.co.ambassador.pos.domain

import com.squareup.moshi.Moshi
import java.io.IOException
import retrofit2.HttpException
import zw.co.ambassador.pos.security.RefreshResult

/**
 * Translates a network / backend failure into messaging an operator can act on.
 *
 * When the backend refuses a request, Retrofit throws an [HttpException] whose
 * [Throwable.message] is a dry transport line ("HTTP 403 response for …"). This maps the
 * status code (plus any structured `message` in the response body) to plain guidance and
 * drops text that looks technical.
 */
object OnlineFailure {

    /**
     * Thrown instead of a raw [retrofit2.HttpException], carrying the [RefreshResult], so the
     * message distinguishes a revoked device from an invalid session.
     */
    class SessionInvalid(
        val result: RefreshResult,
        cause: Throwable? = null
    ) : IllegalStateException(
        if (result == RefreshResult.DEVICE_REVOKED)
            "This device's access has been revoked. Ask the business owner to restore it."
        else
            "Your session is no longer valid. Lock AMBASSADOR and unlock it again, then retry.",
        cause
    )

    /**
     * A short, user-facing explanation of [e] for an operation named [action]. For
     * unrecognised Throwables it keeps a short message that does not look technical
     * (checked with [looksTechnical]) and otherwise falls back to a generic sentence.
     */
    fun describe(e: Throwable, action: String): String = when (e) {
        is HttpException -> http(e, action)
        is IOException -> "No internet connection. Connect and try again to $action."
        is NumberFormatException -> "Enter a valid number to $action."
        else -> {
            // Any exception from the android.database package is a local database failure.
            val className = e::class.java.name
            // Matching on the package-name prefix covers every subclass in that package, e.g.
            // android.database.sqlite.SQLiteConstraintException.
            if (className.startsWith("android.database")) {
                "This device's database refused the change. Restart AMBASSADOR and try again."
            } else {
                // A SessionInvalid message is short and has no technical markers, so it is shown
                // unchanged.
                val message = e.message
                // Use the message only if it is short and does not look technical.
                if (message.isNullOrBlank() || message.length > 160 || looksTechnical(message)) {
                    "Couldn't $action. Please try again."
                } else {
                    message
                }
            }
        }
    }

    private fun http(e: HttpException, action: String): String {
        // The error body is read here for every status, including 401, 404 and 429, whose messages
        // ignore it.
        val detail = serverDetail(e)
        // A detail of "Plan expired" becomes " (Plan expired)" after the action text.
        val suffix = if (detail == null) "" else " ($detail)"
        return when (e.code()) {
            401 -> "Your session has expired. Lock AMBASSADOR and unlock it again, then retry."
            403 ->
                "The server refused to let this device $action$suffix. " +
                    "Lock and unlock AMBASSADOR, then retry, or contact support."
            404 -> "The server no longer has what this refers to. Update the catalogue and try again."
            409 -> "This clashes with something already on the server$suffix."
            422, 400 -> "The server rejected these details$suffix. Check them and try again."
            429 -> "Too many requests. Wait a moment and try again."
            in 500..599 -> "The AMBASSADOR server had a problem (code ${e.code()}). Try again shortly."
            else -> "The server refused this request (code ${e.code()})."
        }
    }

    /** Reads a structured human message / code out of a JSON error body, if present. */
    private fun serverDetail(e: HttpException): String? {
        // An OkHttp response body can be read only once, so a second read of this exception's body
        // yields nothing. Read failures become null.
        val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        if (raw.isNullOrBlank()) return null
        val parsed = runCatching {
            // Malformed JSON, or a top-level array or scalar, yields no map and so no detail.
            Moshi.Builder().build().adapter(Map::class.java).fromJson(raw)
        }.getOrNull() ?: return null
        // "message" wins over "error", which wins over "code". Non-string values such as a numeric
        // code are skipped.
        val value = listOf("message", "error", "code")
            .firstNotNullOfOrNull { parsed[it] as? String }
            ?.trim() ?: return null
        // Same check as describe(): technical text from the body is never shown.
        return value.takeIf {
            // The limit is 60 rather than 160 because this text is embedded inside a longer
            // sentence.
            it.isNotEmpty() && it.length <= 60 && !looksTechnical(it) && it.none(Char::isISOControl)
        }
    }

    /**
     * Markers of technical text: an HTTP status code, an exception or java.* class name,
     * Retrofit / OkHttp / SQLite mentions, a UUID-like id, or a stack-trace frame.
     */
    private val technical = Regex(
        "HTTP \\d{3}|\\b\\d{3}\\b response|Exception|java\\." +
            "|retrofit2|okhttp|SQLite|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}|\\bat \\w+"
    )
    /**
     * Matching is case-sensitive, so "exception" in lower case passes. "\bat \w+" also flags plain
     * prose such as "try again at noon".
     */
    private fun looksTechnical(s: String): Boolean = technical.containsMatchIn(s)
}
