/*
 * Validates the mobile and the PIN locally, then calls the PIN login endpoint. On success it
 * records the access token, the user id and the trimmed mobile in the session. register only
 * reports whether setting the PIN succeeded.
 */
package zw.co.ambassador.pos.security

import java.util.concurrent.CancellationException
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.PinLoginRequest
import zw.co.ambassador.pos.network.SetPinRequest
import zw.co.ambassador.pos.network.TokenResponse

class PinAuthenticator(private val api: AmbassadorApi, private val session: SessionStore) {
    suspend fun signIn(mobile: String, pin: CharArray): TokenResponse {
        val normalizedMobile = mobile.trim()
        if (!MobileNumbers.valid(normalizedMobile)) throw PinSignInException(PinSignInFailure.Failed("Enter a Zimbabwe mobile number."))
        // These local checks stop bad input before any network call, each with its own message.
        if (pin.size != 6 || !pin.all(Char::isDigit)) throw PinSignInException(PinSignInFailure.Failed("Enter your 6-digit PIN."))
        val response = try {
            api.pinLogin(PinLoginRequest(normalizedMobile, String(pin), session.installationId))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw PinSignInException(PinSignInFailure.of(error), error)
        }
        // The session changes only after the API returns a response.
        session.update(response.accessToken, response.userId)
        session.signInMobile = normalizedMobile
        return response
    }
    suspend fun register(pin: CharArray): Boolean = try { api.setPin(SetPinRequest(String(pin))); true } catch (error: CancellationException) { throw error } catch (error: Throwable) { false }
}
