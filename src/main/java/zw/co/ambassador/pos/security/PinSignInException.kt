/*
 * An exception carrying a sign-in failure, whose message becomes the exception message.
 */
package zw.co.ambassador.pos.security

class PinSignInException(
    val failure: PinSignInFailure,
    cause: Throwable? = null
) : Exception(failure.message, cause)
