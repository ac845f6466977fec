/*
 * Builds the app's shared services once per process in onCreate and exposes each one as a
 * read-only property to the rest of the app. The order of construction matters. The database,
 * secure session store and network API come first, because the security repository and every
 * repository after it take them as constructor arguments. A single trusted-time source and a
 * single key resolver back both the licence and the staff verifiers, so the shop, inventory,
 * cashier and sale checks all share one clock and one key set. The report repository is built
 * lazily instead, and onCreate finishes by enqueuing the sync worker.
 */
package zw.co.ambassador.pos

import android.app.Application
import androidx.work.Configuration

import zw.co.ambassador.pos.data.AppDatabase
import zw.co.ambassador.pos.domain.ActionSupportRepository
import zw.co.ambassador.pos.domain.ActiveShopAuthority
import zw.co.ambassador.pos.domain.BackendLicenseVerifier
import zw.co.ambassador.pos.domain.CashierRepository
import zw.co.ambassador.pos.domain.CatalogueRepository
import zw.co.ambassador.pos.domain.ClockTrustedTime
import zw.co.ambassador.pos.domain.EntitlementVerifier
import zw.co.ambassador.pos.domain.InventoryRepository
import zw.co.ambassador.pos.domain.LicenseAuthority
import zw.co.ambassador.pos.domain.LicensingRepository
import zw.co.ambassador.pos.domain.OnboardingRepository
import zw.co.ambassador.pos.domain.ReportRepository
import zw.co.ambassador.pos.domain.SaleRepository
import zw.co.ambassador.pos.domain.StaffEntitlementVerifier
import zw.co.ambassador.pos.domain.StaffRepository
import zw.co.ambassador.pos.domain.StaticEntitlementKeyResolver
import zw.co.ambassador.pos.domain.TrustedTime
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.NetworkModule
import zw.co.ambassador.pos.security.AndroidKeystorePinPepper
import zw.co.ambassador.pos.security.DeviceCredentialStore
import zw.co.ambassador.pos.security.DeviceSecurityRepository
import zw.co.ambassador.pos.security.PinCredentialEngine
import zw.co.ambassador.pos.security.SecureSessionStore
import zw.co.ambassador.pos.sync.SyncEngine
import zw.co.ambassador.pos.sync.SyncWorker

class AmbassadorApp : Application(), Configuration.Provider {
    // Application-wide dependencies, wired in onCreate.
    lateinit var database: AppDatabase
        /**
         * Reading any of these lateinit properties before onCreate has assigned it throws
         * UninitializedPropertyAccessException, and the private setters mean only this class can
         * assign them.
         */
        private set
    lateinit var session: SecureSessionStore
        private set
    lateinit var trustedTime: TrustedTime
        private set
    lateinit var licenseAuthority: LicenseAuthority
        private set
    lateinit var shopAuthority: ActiveShopAuthority
        private set
    lateinit var security: DeviceSecurityRepository
        private set
    lateinit var licensing: LicensingRepository
        private set
    lateinit var staff: StaffRepository
        private set
    lateinit var onboarding: OnboardingRepository
        private set
    lateinit var syncEngine: SyncEngine
        private set
    lateinit var catalogue: CatalogueRepository
        private set
    lateinit var inventory: InventoryRepository
        private set
    lateinit var actionSupport: ActionSupportRepository
        private set
    lateinit var cashier: CashierRepository
        private set
    lateinit var sales: SaleRepository
        private set

    // Built on first read.
    private val reportsDelegate =
        DeferredDependency { ReportRepository(database, api) }
    /**
     * The delegate's builder reads database and api, so the first read of this property must come
     * after onCreate has set both.
     */
    val reports: ReportRepository
        get() = reportsDelegate.value
    /**
     * Module code can check whether the repository exists without calling value, which would
     * construct it.
     */
    internal val reportsInitialized: Boolean
        get() = reportsDelegate.initialized

    /**
     * Assigned in onCreate and captured later by the reports builder, so it stays reachable after
     * startup.
     */
    private lateinit var api: AmbassadorApi

    /**
     * WorkManager takes its configuration from here when it is first used, so SyncWorker can be
     * enqueued from onCreate.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Each constructor below takes objects made on earlier lines, so moving a line above its
     * inputs causes a lateinit read that throws.
     */
    override fun onCreate() {
        super.onCreate()
        val context = this
        database = AppDatabase.open(context)
        session = SecureSessionStore(context)
        // The API client is built from the session store, so the session must already exist here.
        api = NetworkModule.api(session)
        // One PIN pepper, shared by the PIN credential engine and the security repository.
        val pinPepper = AndroidKeystorePinPepper()
        // The security repository's refresh method is later passed as a bound reference to the
        // catalogue, action-support and sync components.
        security = DeviceSecurityRepository(
            DeviceCredentialStore(context), session, api, database.dao(), PinCredentialEngine(pinPepper),
            pepper = pinPepper,
        )
        // One trusted-time source shared by the licence, staff, shop, inventory, cashier
        // and sale components.
        trustedTime = ClockTrustedTime()
        // Public keys, by key id, against which licence and staff entitlement signatures
        // are verified.
        val trustedKeys = mapOf(
            "aws-vs002-2026-08" to "MCowBQYDK2VwAyEA0/hDrSe79MdQklqfLagE+I65H0rDgTcjc7Yz73kWtgs=",
            "ambassador-pos-2026-10" to
                "MCowBQYDK2VwAyEA9RGD0qJfYkRnHdi1TCxp/nkJ6FPHMwhVTRx/e8RgX+0=",
        )
        // Both verifiers look up keys by id through this one resolver, so a key id missing from
        // the map fails licence and staff checks alike.
        val resolver = StaticEntitlementKeyResolver(trustedKeys)
        val licenseVerifier = EntitlementVerifier(resolver)
        val staffVerifier = StaffEntitlementVerifier(resolver)

        // Must be assigned before the shop authority, inventory, cashier and sale repositories,
        // which all receive it.
        licenseAuthority = BackendLicenseVerifier(licenseVerifier)
        licensing = LicensingRepository(database, api, licenseVerifier, trustedTime)
        staff = StaffRepository(database, api, staffVerifier, trustedTime, session)
        shopAuthority = ActiveShopAuthority(database.dao(), licenseAuthority, staffVerifier, trustedTime)
        // The security::refresh reference is bound to the security instance assigned above.
        catalogue = CatalogueRepository(database, api, security::refresh)
        inventory = InventoryRepository(database, api, licenseAuthority, staffVerifier, trustedTime)
        actionSupport = ActionSupportRepository(api, security::refresh)
        // Takes licensing and staff, so it has to follow their construction.
        onboarding = OnboardingRepository(database, api, session, licensing, staff)
        cashier = CashierRepository(database, licenseAuthority, staffVerifier, trustedTime)
        sales = SaleRepository(database, licenseAuthority, staffVerifier, trustedTime)
        // Needs shopAuthority, so it is built after every authority and repository it takes.
        syncEngine = SyncEngine(
            database, api, licensing = licensing, staff = staff,
            session = session, shopAuthority = shopAuthority, refreshSession = security::refresh,
        )
        // Enqueued last, once every property above has been assigned.
        SyncWorker.enqueue(context)
    }
}
