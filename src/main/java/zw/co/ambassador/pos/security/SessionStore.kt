package zw.co.ambassador.pos.security

/**
 * Persistence for the platform access token and owning user id.
 * Implemented by [SecureSessionStore].
 */
interface SessionStore {
    /**
     * Null means no token. The setters remove the key when given null.
     */
    var accessToken: String?

    var userId: String?

    var signInMobile: String?

    val installationId: String

    /** Write a fresh authenticated session. */
    fun update(accessToken: String, userId: String)

    /** Drop the session but keep the stable installation id. */
    fun clearSession()
}
