package zw.co.ambassador.pos.security

import com.squareup.moshi.Moshi
import retrofit2.HttpException
import java.io.IOException

/**
 * Why a PIN sign-in attempt failed, with the [message] shown to the operator.
 */
sealed interface PinSignInFailure {
    val message: String

    /** Wrong PIN; [attemptsRemaining] may be null if the server didn't report it. */
    data class WrongPin(val attemptsRemaining: Int?) : PinSignInFailure {
        override val message: String
            get() = when {
                attemptsRemaining == null -> "That PIN isn't right. Check it and try again."
                // Exactly one attempt gets the singular wording; zero or negative counts use the
                // plural form.
                attemptsRemaining == 1 -> "That PIN isn't right. 1 attempt left before this " +
                    "number is locked."
                else -> "That PIN isn't right. $attemptsRemaining attempts left before this " +
                    "number is locked."
            }
    }

    /** Locked out for another [retryAfterSeconds] — the operator is told for how long. */
    data class Locked(val retryAfterSeconds: Long) : PinSignInFailure {
        override val message: String
            get() = "Too many incorrect PINs. Try again in ${PinLockout.countdown(retryAfterSeconds)}."
    }

    /** This account has no PIN yet (server 409 PIN_NOT_SET). */
    data object PinNotSet : PinSignInFailure {
        override val message: String =
            "This account has no sign-in PIN on the server yet. Set one on the web " +
                "dashboard, or open TILLPOINT on a device that is already signed in."
    }

    /** The server answered 404 for PIN sign-in. */
    data object Unsupported : PinSignInFailure {
        override val message: String =
            "PIN sign-in isn't available on the server yet. Ask TILLPOINT support."
    }

    /** No network reached the server at all. */
    data object Offline : PinSignInFailure {
        override val message: String = "No internet connection. Connect to sign in."
    }

    data class Failed(override val message: String) : PinSignInFailure

    companion object {
        private val moshi = Moshi.Builder().build()

        /**
         * An already-classified PinSignInException passes through unchanged; any other IOException
         * means Offline, and anything unrecognised gets a generic message.
         */
        fun of(e: Throwable): PinSignInFailure = when {
            e is PinSignInException -> e.failure
            e is HttpException -> http(e)
            e is IOException -> Offline
            else -> Failed("Couldn't sign in. Please try again.")
        }

        private fun http(e: HttpException): PinSignInFailure {
            // An unreadable, blank or non-JSON error body leaves an empty map, so the status code
            // alone still decides the result.
            val body = runCatching { e.response()?.errorBody()?.string() }
                .getOrNull()?.takeIf { it.isNotBlank() }
            val json = body?.let {
                runCatching {
                    @Suppress("UNCHECKED_CAST")
                    moshi.adapter(Map::class.java).fromJson(it) as? Map<String, Any?>
                }.getOrNull()
            } ?: emptyMap()

            // Body value wins; otherwise fall back to the Retry-After header.
            val retryAfter = (json["retryAfterSeconds"] as? Number)?.toLong()
                ?: e.response()?.headers()?.get("Retry-After")?.trim()?.toLongOrNull()

            return when (e.code()) {
                // A missing or non-numeric attemptsRemaining gives null, so the message omits a
                // count; 2.0 becomes 2.
                401 -> WrongPin((json["attemptsRemaining"] as? Number)?.toInt())
                // Any other 409 code, or none, gets the generic refusal.
                409 -> if (json["code"] == "PIN_NOT_SET") PinNotSet
                else Failed("The server refused this sign-in (code 409).")
                // With no numeric body value and no whole-second Retry-After header, 423 waits 300
                // seconds and 429 waits 60.
                423 -> Locked(retryAfter ?: 300L)
                429 -> Locked(retryAfter ?: 60L)
                404 -> Unsupported
                in 500..599 -> Failed(
                    "The TILLPOINT server had a problem (code ${e.code()}). Try again shortly.",
                )
                else -> Failed("The server refused this sign-in (code ${e.code()}).")
            }
        }
    }
}
