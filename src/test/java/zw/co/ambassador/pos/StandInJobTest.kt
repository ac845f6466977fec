/*
 * Shared base of the job tests. A companion starts standIn once per class and points the app's API
 * base URL at it before Robolectric creates AmbassadorApp. app and dao give access to the
 * application and its database for each test. refusedBusiness onboards through the app's own
 * wiring, which refuses the entitlement. Licensed rebuilds the repositories over a fresh Ed25519
 * key that standIn then signs with, so business() onboards with a trusted licence. failure and
 * body help tests assert on thrown errors.
 */
package zw.co.ambassador.pos

import androidx.test.core.app.ApplicationProvider
import com.squareup.moshi.Moshi
import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlin.random.Random
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import retrofit2.HttpException
import zw.co.ambassador.pos.data.LocalOwner
import zw.co.ambassador.pos.data.LocalProduct
import zw.co.ambassador.pos.data.LocalShop
import zw.co.ambassador.pos.data.OperatingContext
import zw.co.ambassador.pos.domain.ActiveShopAuthority
import zw.co.ambassador.pos.domain.BackendLicenseVerifier
import zw.co.ambassador.pos.domain.CashierRepository
import zw.co.ambassador.pos.domain.EntitlementVerifier
import zw.co.ambassador.pos.domain.InventoryRepository
import zw.co.ambassador.pos.domain.LicensingRepository
import zw.co.ambassador.pos.domain.OnboardingRepository
import zw.co.ambassador.pos.domain.SaleRepository
import zw.co.ambassador.pos.domain.StaffEntitlementVerifier
import zw.co.ambassador.pos.domain.StaffRepository
import zw.co.ambassador.pos.domain.StaticEntitlementKeyResolver
import zw.co.ambassador.pos.network.NetworkModule
import zw.co.ambassador.pos.network.ProductRequest
import zw.co.ambassador.pos.stubs.BackendStandIn
import zw.co.ambassador.pos.sync.SyncEngine

/**
 * Shared set-up of the job tests: the backend stand-in (started before Robolectric creates
 * AmbassadorApp, so the app's API client points at it), a business onboarded through the app, and
 * the project's own repositories over a key pair the test generates for jobs behind the licence.
 */
abstract class StandInJobTest {
    companion object {
        /**
         * Shared by all tests of a class; set before the first test runs and shut down after the
         * last.
         */
        lateinit var standIn: BackendStandIn

        @JvmStatic @BeforeClass fun startStandIn() {
            standIn = BackendStandIn()
            // The system property is set before the app is created, so NetworkModule builds its
            // client against standIn's address.
            System.setProperty(NetworkModule.BASE_URL_PROPERTY, standIn.start())
        }

        @JvmStatic @AfterClass fun stopStandIn() {
            standIn.shutdown()
            // The property is cleared so a later test class does not reach a stopped server.
            System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
        }
    }

    /**
     * Read on every access, because Robolectric provides a new application for each test.
     */
    val app: AmbassadorApp get() = ApplicationProvider.getApplicationContext()
    val dao get() = app.database.dao()

    /**
     * Appends a random seven-digit number from 1000000 to 9999999, so each test signs in with a
     * fresh mobile.
     */
    fun newMobile() = "+26377" + Random.nextInt(1_000_000, 10_000_000)

    /** What a test needs of its business: the cached owner and shop and the saved context. */
    data class Business(val mobile: String, val owner: LocalOwner, val shop: LocalShop, val context: OperatingContext) {
        // Throws until the context has a device id, which resolveDevice supplies in
        // refusedBusiness.
        val device get() = context.deviceId!!
    }

    /**
     * Creates a business through app.onboarding: the stand-in creates it, the app refuses the
     * stand-in's entitlement, and the device is then set up for the session the stand-in issued.
     */
    suspend fun refusedBusiness(mobile: String = newMobile()): Business {
        // The app's keys do not verify standIn's signature, so onboarding throws, but the owner
        // and shop are already cached.
        val refused = runCatching { app.onboarding.createFrictionlessOwner(mobile, "Kudzi Traders", "Main") }.exceptionOrNull()
        assertEquals("Entitlement signature or authority is invalid", refused?.message)
        val owner = dao.owner()!!
        val shop = dao.shopsNow(owner.id).single()
        // Device setup runs with a fresh owner context that names the cached shop as active.
        app.onboarding.resolveDevice(OperatingContext(owner.userId, owner.id, "OWNER", shop.id, Instant.now()))
        return Business(mobile, owner, shop, dao.context(owner.userId)!!)
    }

    /** Creates a product through app.catalogue with opening stock; returns the cached row. */
    suspend fun product(b: Business, name: String = "Bread", price: String = "1.50", opening: Int = 10): LocalProduct {
        // The product is created with the given price and a fixed cost of "1.00", then opening
        // stock is added as the owner's user.
        val created = app.catalogue.createProduct(b.shop.id, b.device, ProductRequest(name, price, "1.00"))
        app.catalogue.addOpeningStock(b.shop.id, created.id, b.device, BigDecimal(opening), b.owner.userId)
        return dao.product(b.shop.id, created.id)!!
    }

    /** The project's repositories wired as AmbassadorApp wires them, over this test's own Ed25519 key. */
    inner class Licensed {
        /**
         * A new key pair per Licensed, so no test relies on another's signed entitlements.
         */
        private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        /**
         * The resolver knows only the "test-key" id, mapped to the Base64 encoding of the public
         * key.
         */
        private val resolver = StaticEntitlementKeyResolver(mapOf("test-key" to Base64.getEncoder().encodeToString(keys.public.encoded)))
        private val licenceVerifier = EntitlementVerifier(resolver)
        private val staffVerifier = StaffEntitlementVerifier(resolver)
        private val authority = BackendLicenseVerifier(licenceVerifier)
        private val api = NetworkModule.api(app.session)
        val licensing = LicensingRepository(app.database, api, licenceVerifier, app.trustedTime)
        val staff = StaffRepository(app.database, api, staffVerifier, app.trustedTime, app.session)
        val onboarding = OnboardingRepository(app.database, api, app.session, licensing, staff)
        val cashier = CashierRepository(app.database, authority, staffVerifier, app.trustedTime)
        val sales = SaleRepository(app.database, authority, staffVerifier, app.trustedTime)
        val inventory = InventoryRepository(app.database, api, authority, staffVerifier, app.trustedTime)
        private val shopAuthority = ActiveShopAuthority(dao, authority, staffVerifier, app.trustedTime)
        val sync = SyncEngine(app.database, api, licensing = licensing, staff = staff, session = app.session,
            shopAuthority = shopAuthority, refreshSession = app.security::refresh)

        /**
         * Runs after the fields above, so from here on standIn signs entitlements with this
         * private key; business() relies on it.
         */
        init { standIn.signEntitlementsWith("test-key", keys.private) }

        /**
         * For the screen tests behind the licence: these repositories and licence authorities take the
         * app's own in its fields, so the app's model observes a tradable shop.
         */
        fun replaceInApp() = listOf(
            "cashier" to cashier, "sales" to sales, "inventory" to inventory,
            "licenseAuthority" to authority, "shopAuthority" to shopAuthority,
        ).forEach { (field, repository) ->
            AmbassadorApp::class.java.getDeclaredField(field).apply { isAccessible = true }.set(app, repository)
        }

        /** Onboards a business whose licence this test's key signs. */
        suspend fun business(mobile: String = newMobile()): Business {
            // The returned context's activeShopId selects the cached shop; onboardingConverged is
            // called before the Business is built.
            val (context, _) = onboarding.createFrictionlessOwner(mobile, "Chipo Stores", "Main")
            onboarding.onboardingConverged()
            return Business(mobile, dao.owner()!!, dao.shop(context.activeShopId!!)!!, context)
        }
    }

    /**
     * Runs block and returns its error if it is a T. Any other error is rethrown, and an
     * AssertionError is thrown if nothing fails. reified lets the is-check see T.
     */
    inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try { block() } catch (e: Throwable) { if (e is T) return e; throw e }
        throw AssertionError("Expected ${T::class.simpleName}")
    }

    /**
     * Reads an HttpException's error body as JSON into a map; it throws if the response or its
     * error body is missing.
     */
    @Suppress("UNCHECKED_CAST")
    fun HttpException.body(): Map<String, Any?> =
        Moshi.Builder().build().adapter(Map::class.java).fromJson(response()!!.errorBody()!!.string()) as Map<String, Any?>
}
