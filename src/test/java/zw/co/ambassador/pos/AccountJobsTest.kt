/*
 * Drives the onboarding repository and device security against standIn through the app's own
 * objects. Each test checks both the server's answers and what ends up in the local database and
 * session. Every test starts from refusedBusiness, a business whose licence the app refuses, so
 * the tests also show what is stored despite that refusal.
 */
package zw.co.ambassador.pos

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import zw.co.ambassador.pos.domain.OnboardingRepository.Route
import zw.co.ambassador.pos.security.PinSignInException
import zw.co.ambassador.pos.security.PinSignInFailure
import zw.co.ambassador.pos.security.RefreshResult
import zw.co.ambassador.pos.security.UnlockResult

/** Onboarding, mobile verification, PIN sign-in and the device lock, through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : StandInJobTest() {
    @Test
    fun createBusinessEndsInLicenceRefusalAndACollisionContinuesAsAnotherBusiness() = runBlocking {
        val first = refusedBusiness()
        // The refused entitlement is never stored, while the session and the business are.
        assertNull(dao.license())
        assertEquals(first.owner.userId, app.session.userId)
        assertEquals("Kudzi Traders", first.owner.displayName)

        // A fresh attempt with the same mobile meets the business already there.
        app.onboarding.onboardingConverged()
        // The 409 body carries a BUSINESS_EXISTS code, the existing shop's name and a
        // continuationToken, which the next call passes back.
        val collision = failure<HttpException> { app.onboarding.createFrictionlessOwner(first.mobile, "Second Shop", "Town") }
        val body = collision.body()
        assertEquals(409, collision.code())
        assertEquals("BUSINESS_EXISTS", body["code"])
        assertEquals("Main", body["existingShopName"])

        // Continuing creates the other business; its licence is refused too, and the cache switched to it.
        val refused = runCatching {
            // With the continuationToken, the same mobile creates a second business instead of
            // receiving another 409.
            app.onboarding.createFrictionlessOwner(first.mobile, "Second Shop", "Town", body["continuationToken"] as String)
        }.exceptionOrNull()
        assertEquals("Entitlement signature or authority is invalid", refused?.message)
        // The cached owner is now the second business, and its only cached shop is Town.
        assertEquals("Second Shop", dao.owner()!!.displayName)
        assertEquals(listOf("Town"), dao.shopsNow(dao.owner()!!.id).map { it.name })
    }

    @Test
    fun mobileVerificationCompletesWithTheSentCodeAfterAWrongOneKeepsTheChallenge() = runBlocking {
        refusedBusiness()
        assertEquals("UNVERIFIED", app.onboarding.refreshMobileClaim().status)
        app.onboarding.requestMobileVerification()
        // A wrong code is answered with 400 but keeps the challenge open, so the correct code
        // still completes verification afterwards.
        assertEquals(400, failure<HttpException> { app.onboarding.completeMobileVerification("0000") }.code())
        assertNotNull(app.onboarding.mobileChallenge())

        // lastVerificationCode reads back the code that standIn issued, so the test can complete
        // verification.
        assertEquals("VERIFIED", app.onboarding.completeMobileVerification(standIn.lastVerificationCode()!!).status)
        assertNull(app.onboarding.mobileChallenge())
        assertEquals("VERIFIED", app.onboarding.refreshMobileClaim().status)
        // Completion also updates the session's cached claim status, not only the server's record.
        assertEquals("VERIFIED", app.session.mobileClaimStatus)
    }

    @Test
    fun pinSignInRoutesByWhatTheUserMayOperate() = runBlocking {
        val b = refusedBusiness()
        assertEquals(true, app.onboarding.registerPin("482913".toCharArray()))
        app.session.clearSession()

        val wrong = failure<PinSignInException> { app.onboarding.signInWithPin(b.mobile, "111111".toCharArray()) }
        // A wrong PIN surfaces as a PinSignInException whose failure is WrongPin(4). The correct
        // PIN then signs in as the owner.
        assertEquals(PinSignInFailure.WrongPin(4), wrong.failure)
        assertEquals(b.owner.userId, app.onboarding.signInWithPin(b.mobile, "482913".toCharArray()).userId)
        // The owner's route loads the session; the app then refuses the stand-in's licence.
        val refused = runCatching { app.onboarding.routeAfterSignIn() }.exceptionOrNull()
        assertEquals("Entitlement signature or authority is invalid", refused?.message)
        // The OWNER context is stored even though routing stopped at the licence check.
        assertEquals("OWNER", dao.context(b.owner.userId)!!.role)
        // With the test's key trusted, the same sign-in routes to the existing authority.
        assertEquals(Route.EXISTING_AUTHORITY, Licensed().onboarding.routeAfterSignIn())
        assertNotNull(dao.license())

        // A user with a PIN but no business goes to owner set-up.
        val newcomer = newMobile()
        standIn.setPin(newcomer, "735102")
        app.onboarding.signInWithPin(newcomer, "735102".toCharArray())
        assertEquals(Route.NEW_OWNER, app.onboarding.routeAfterSignIn())
    }

    @Test
    fun theDevicePinUnlocksOnlineAndARevokedDeviceIsLockedForRecovery() = runBlocking {
        val b = refusedBusiness()
        val device = app.onboarding.resolveDevice(b.context)
        app.security.enroll("135790".toCharArray(), b.owner.userId, b.owner.id, app.session.installationIdFor(b.owner.userId), device)
        app.security.lock()
        // unlock compares against the enrolled PIN: 097531 differs from 135790, so the result is
        // Incorrect.
        assertEquals(UnlockResult.Incorrect, app.security.unlock("097531".toCharArray()))
        app.onboarding.registerPin("135790".toCharArray())
        // registerPin first gives the server the same PIN that unlockOnline then sends with the
        // mobile.
        assertTrue(app.security.unlockOnline("135790".toCharArray(), b.mobile) is UnlockResult.Ready)

        standIn.revokeDevice(device.id)
        // After the server revokes the device, refresh reports DEVICE_REVOKED and the app is no
        // longer unlocked.
        assertEquals(RefreshResult.DEVICE_REVOKED, app.security.refresh())
        assertFalse(app.security.isUnlocked())
    }
}
