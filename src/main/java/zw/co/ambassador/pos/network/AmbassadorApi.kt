/*
 * Declares the Retrofit contract the point-of-sale client uses to reach its backend. It covers
 * action requests and support chats, PIN auth, shop customers and products, inventory and stock
 * exceptions, reports, sync, staff, onboarding, devices and licensing. Retrofit builds the
 * implementation at runtime and turns each suspend method into one HTTP call, decoding the body
 * with the converter registered on the Retrofit instance. Methods with a decoded return type throw
 * on a non-2xx status; the two export methods return the raw Response so callers read the status
 * and stream the body. Shop-scoped calls share an optional X-Device-ID header, and list calls page
 * either by page number or by cursor.
 */
package zw.co.ambassador.pos.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface AmbassadorApi {
    /**
     * Page-number paging: page starts at 0 and size defaults to 25. With the defaults, page=2
     * covers items 50 to 74, and scope falls back to active.
     */
    @GET("api/v1/action-requests")
    suspend fun actionRequests(
        @Query("scope") scope:String = "active",
        @Query("page") page:Int = 0,
        @Query("size") size:Int = 25
    ): ActionRequestPage

    @GET("api/v1/action-requests/{id}")
    suspend fun actionRequest(@Path("id") id:String): ActionRequestView


    /**
     * Viewed and started both return the updated ActionRequestView, so callers can use the result
     * instead of refetching. Each call is tagged with X-Client-Source, which defaults to ANDROID.
     */
    @POST("api/v1/action-requests/{id}/viewed")
    suspend fun viewActionRequest(
        @Path("id") id:String,
        @Header("X-Client-Source") source:String = "ANDROID"
    ): ActionRequestView

    @POST("api/v1/action-requests/{id}/started")
    suspend fun startActionRequest(
        @Path("id") id:String,
        @Header("X-Client-Source") source:String = "ANDROID"
    ): ActionRequestView

    /**
     * Opening support on an action request returns a conversation whose id is the one the
     * support/conversations methods below take.
     */
    @POST("api/v1/action-requests/{id}/support")
    suspend fun openSupport(@Path("id") id:String): SupportConversationView

    @GET("api/v1/support/conversations/{id}")
    suspend fun supportConversation(@Path("id") id:String): SupportConversationView

    /**
     * Every support conversation method, sending included, returns the whole conversation view
     * rather than just the new message.
     */
    @POST("api/v1/support/conversations/{id}/messages")
    suspend fun sendSupportMessage(
        @Path("id") id:String,
        @Body body:SupportMessageRequest
    ): SupportConversationView

    @POST("api/v1/support/conversations/{id}/retry")
    suspend fun retrySupport(@Path("id") id:String): SupportConversationView

    @POST("api/v1/support/conversations/{id}/escalate")
    suspend fun escalateSupport(
        @Path("id") id:String,
        @Body body:EscalationRequest
    ): SupportConversationView

    /**
     * The health path sits outside api/v1 but resolves against the same base URL. The untyped map
     * holds whatever fields the server reports.
     */
    @GET("actuator/health")
    suspend fun health():Map<String,Any>
    /**
     * setPin declares no return type, so the suspend call completes with Unit on a 2xx and throws
     * otherwise. pinLogin then exchanges the PIN for a TokenResponse.
     */
    @PUT("api/v1/me/pin")
    suspend fun setPin(@Body body: SetPinRequest)
    @POST("api/v1/auth/pin/login")
    suspend fun pinLogin(@Body body: PinLoginRequest): TokenResponse
    /**
     * Customer calls take the shop in the path and an optional device id header that is omitted
     * when null.
     */
    @GET("api/v1/shops/{shop}/customers")
    suspend fun customers(
        @Path("shop") shopId: String,
        @Header("X-Device-ID") deviceId: String? = null,
        @Query("q") q: String = ""
    ): List<CustomerView>

    @GET("api/v1/shops/{shop}/customers/{customer}")
    suspend fun customer(
        @Path("shop") shopId: String,
        @Path("customer") customerId: String,
        @Header("X-Device-ID") deviceId: String? = null
    ): CustomerView

    @POST("api/v1/shops/{shop}/customers")
    suspend fun createCustomer(
        @Path("shop") shopId: String,
        @Header("X-Device-ID") deviceId: String? = null,
        @Body body: CustomerRequest
    ): CustomerView

    /**
     * Update uses PUT with the same CustomerRequest type as create, adding the customer id to the
     * path.
     */
    @PUT("api/v1/shops/{shop}/customers/{customer}")
    suspend fun updateCustomer(
        @Path("shop") shopId: String,
        @Path("customer") customerId: String,
        @Header("X-Device-ID") deviceId: String? = null,
        @Body body: CustomerRequest
    ): CustomerView
    /**
     * Reads the shops reachable through the /me path, whose ids feed the shop path segment of the
     * shop-scoped calls.
     */
    @GET("api/v1/me/shops")
    suspend fun myShops():List<ShopView>
    @GET("api/v1/shops/{id}/products")
    suspend fun products(@Path("id") shopId:String, @Header("X-Device-ID") deviceId:String? = null, @Query("q") q:String="")
            :List<ProductView>
    @POST("api/v1/shops/{id}/products")
    suspend fun createProduct(@Path("id") shopId:String, @Header("X-Device-ID") deviceId:String? = null, @Body body:ProductRequest)
            :ProductView
    @PUT("api/v1/shops/{shop}/products/{product}")
    suspend fun updateProduct(
        @Path("shop") shopId:String,
        @Path("product") productId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:ProductRequest
    ):ProductView

    /**
     * Opening stock is posted per product and returns a StockView, the same type the stock GET
     * below reads.
     */
    @POST("api/v1/shops/{shop}/products/{product}/opening-stock")
    suspend fun openingStock(
        @Path("shop") shopId:String,
        @Path("product") productId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:StockRequest
    ):StockView

    @GET("api/v1/shops/{shop}/products/{product}/stock")
    suspend fun stock(
        @Path("shop") shopId:String,
        @Path("product") productId:String,
        @Header("X-Device-ID") deviceId:String? = null
    ):StockView




    /**
     * Adjustments, counts, receipts, damages and losses share one shape: shop in the path, an
     * optional device header, a body and an untyped map back. Receipts, damages and losses reuse
     * InventoryOperationRequest, while adjustments and counts have their own body types.
     */
    @POST("api/v1/shops/{shop}/inventory/adjustments")
    suspend fun adjustStock(
        @Path("shop") shopId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:AdjustmentRequest
    ): Map<String,Any>

    @POST("api/v1/shops/{shop}/inventory/counts")
    suspend fun countStock(
        @Path("shop") shopId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:CountRequest
    ): Map<String,Any>

    @POST("api/v1/shops/{shop}/inventory/receipts")
    suspend fun receiveStock(
        @Path("shop") shopId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:InventoryOperationRequest
    ): Map<String,Any>

    @POST("api/v1/shops/{shop}/inventory/damages")
    suspend fun damageStock(
        @Path("shop") shopId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:InventoryOperationRequest
    ): Map<String,Any>

    @POST("api/v1/shops/{shop}/inventory/losses")
    suspend fun loseStock(
        @Path("shop") shopId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:InventoryOperationRequest
    ): Map<String,Any>

    /**
     * Cursor paging: pass a null cursor on the first call so the parameter is omitted, then pass a
     * cursor taken from the prior result. productId and movementType narrow the list only when
     * non-null, and limit defaults to 50.
     */
    @GET("api/v1/shops/{shop}/inventory/movements")
    suspend fun movements(
        @Path("shop") shopId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Query("productId") productId:String? = null,
        @Query("movementType") movementType:String? = null,
        @Query("cursor") cursor:String? = null,
        @Query("limit") limit:Int = 50
    ): MovementPage

    /**
     * Unlike countStock, this call is scoped to one product in the path and returns a typed
     * AuthoritativeStockCountResult instead of a map.
     */
    @POST("api/v1/shops/{shop}/products/{product}/stock-counts")
    suspend fun authoritativeStockCount(
        @Path("shop") shopId:String,
        @Path("product") productId:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:AuthoritativeStockCountRequest
    ):AuthoritativeStockCountResult

    /**
     * status defaults to OPEN, so callers must pass a status explicitly to list exceptions in any
     * other state.
     */
    @GET("api/v1/shops/{shop}/stock-exceptions")
    suspend fun stockExceptions(
        @Path("shop") shopId:String,
        @Query("status") status:String = "OPEN",
        @Header("X-Device-ID") deviceId:String? = null
    ):List<StockExceptionView>

    /**
     * Resolve needs a ResolveStockExceptionRequest body, while acknowledge sends no body. Both
     * return an untyped map.
     */
    @POST("api/v1/shops/{shop}/stock-exceptions/{id}/resolve")
    suspend fun resolveStockException(
        @Path("shop") shopId:String,
        @Path("id") id:String,
        @Header("X-Device-ID") deviceId:String? = null,
        @Body body:ResolveStockExceptionRequest
    ): Map<String,Any>

    @POST("api/v1/shops/{shop}/stock-exceptions/{id}/acknowledge")
    suspend fun acknowledgeStockException(
        @Path("shop") shopId:String,
        @Path("id") id:String,
        @Header("X-Device-ID") deviceId:String? = null
    ): Map<String,Any>
    /**
     * The sale comes back as an untyped map keyed by field name, not as a typed view.
     */
    @GET("api/v1/sales/{id}")
    suspend fun sale(@Path("id") saleId:String):Map<String,Any>

    /**
     * shopId has no default, so every caller must pass it; passing null drops it from the query.
     * range is required, from and to are sent only when non-null, and timezone defaults to the
     * IANA zone Africa/Harare, so every report request carries that zone unless overridden.
     */
    @GET("api/v1/reports/dashboard")
    suspend fun reportDashboard(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): DashboardReport

    /**
     * The stock and stock-exceptions reports take only shop and timezone, with no range, from or
     * to.
     */
    @GET("api/v1/reports/stock")
    suspend fun reportStock(
        @Query("shopId") shopId:String?,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): StockReport

    @GET("api/v1/reports/stock/exceptions")
    suspend fun reportStockExceptions(
        @Query("shopId") shopId:String?,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): StockExceptionsReport

    @GET("api/v1/reports/sales/summary")
    suspend fun reportSalesSummary(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): SalesSummaryReport

    @GET("api/v1/reports/sales/by-product")
    suspend fun reportSalesByProduct(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): SalesByProductReport

    @GET("api/v1/reports/sales/by-shop")
    suspend fun reportSalesByShop(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): SalesByShopReport

    @GET("api/v1/reports/sales/trend")
    suspend fun reportSalesTrend(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): SalesTrendReport

    /**
     * The detail, sessions, variance and stock-movement reports combine the report filters with
     * cursor paging, limit 50 by default. Detail, sessions and stock movements share the generic
     * ReportPage wrapper, while variance has its own type.
     */
    @GET("api/v1/reports/sales/detail")
    suspend fun reportSales(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare",
        @Query("cursor") cursor:String? = null,
        @Query("limit") limit:Int = 50
    ): ReportPage<SaleReportRow>

    @GET("api/v1/reports/cashier-sessions")
    suspend fun reportSessions(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare",
        @Query("cursor") cursor:String? = null,
        @Query("limit") limit:Int = 50
    ): ReportPage<CashierSessionReportRow>

    @GET("api/v1/reports/cash-variance")
    suspend fun reportVariance(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare",
        @Query("cursor") cursor:String? = null,
        @Query("limit") limit:Int = 50
    ): CashVarianceReport

    @GET("api/v1/reports/stock/movements")
    suspend fun reportStockMovements(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare",
        @Query("cursor") cursor:String? = null,
        @Query("limit") limit:Int = 50
    ): ReportPage<StockMovementReportRow>

    @GET("api/v1/reports/sales/detail/export")
    @Streaming
    suspend fun exportSales(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): Response<ResponseBody>

    /**
     * Same streaming contract as exportSales: the caller closes the body and checks the status
     * itself. The range is sent with its from/to bounds and the timezone, as for the on-screen report.
     */
    @GET("api/v1/reports/cash-variance/export")
    @Streaming
    suspend fun exportVariance(
        @Query("shopId") shopId:String?,
        @Query("range") range:String,
        @Query("from") from:String? = null,
        @Query("to") to:String? = null,
        @Query("timezone") timezone:String = "Africa/Harare"
    ): Response<ResponseBody>

    /**
     * Each call uploads a single SyncUpload and receives a SyncAck for it.
     */
    @POST("api/v1/sync/upload")
    suspend fun upload(@Body event:SyncUpload):SyncAck

    /**
     * Pulls changes after a numeric cursor, 100 at a time by default, for an owner and optionally
     * one shop; a null shopId omits that filter.
     */
    @GET("api/v1/sync/changes")
    suspend fun changes(
        @Query("ownerId") ownerId:String,
        @Query("shopId") shopId:String?,
        @Query("cursor") cursor:Long,
        @Query("limit") limit:Int=100
    ):Changes



    /**
     * Staff assignments are owner-scoped. assign returns an AssignmentResult, while revoke returns
     * the updated AssignmentView.
     */
    @GET("api/v1/owners/{id}/staff/assignments")
    suspend fun assignments(@Path("id") ownerId:String):List<AssignmentView>

    @POST("api/v1/owners/{id}/staff/assignments")
    suspend fun assign(
        @Path("id") ownerId:String,
        @Body body:AssignStaffRequest
    ):AssignmentResult

    @POST("api/v1/owners/{owner}/staff/assignments/{assignment}/revoke")
    suspend fun revoke(
        @Path("owner") ownerId:String,
        @Path("assignment") assignmentId:String
    ):AssignmentView

    @GET("api/v1/me/owners/{id}/staff-entitlement")
    suspend fun staffEntitlement(@Path("id") ownerId:String):StaffEntitlementView
    @GET("api/v1/me/onboarding-status")
    suspend fun onboardingStatus():OnboardingStatus
    /**
     * There are two onboarding paths, full and frictionless, each with its own request and result
     * types.
     */
    @POST("api/v1/onboarding/owners")
    suspend fun onboardOwner(@Body body:OwnerOnboardingRequest):OwnerOnboardingResult
    @POST("api/v1/onboarding/owners/frictionless")
    suspend fun onboardOwnerFrictionless(@Body body: FrictionlessOwnerRequest): FrictionlessOwnerResult

    @GET("api/v1/me/mobile-claim")
    suspend fun mobileClaim():MobileClaimView

    @GET("api/v1/owners/{id}")
    suspend fun owner(@Path("id") ownerId:String):OwnerView

    /**
     * deviceTrust reads under /me while registerDevice posts under an owner; deviceRefresh
     * exchanges a DeviceRefreshRequest for a DeviceTokenResponse.
     */
    @GET("api/v1/me/devices/{id}/trust")
    suspend fun deviceTrust(@Path("id") deviceId:String):DeviceView

    @POST("api/v1/auth/device-refresh")
    suspend fun deviceRefresh(@Body body:DeviceRefreshRequest):DeviceTokenResponse

    @POST("api/v1/owners/{id}/devices")
    suspend fun registerDevice(
        @Path("id") ownerId:String,
        @Body body:DeviceRequest
    ):DeviceView
    /**
     * license/current and licensing/current are separate paths returning different types,
     * LicenseView and LicenseStatusView, so one cannot stand in for the other.
     */
    @GET("api/v1/owners/{id}/license/current")
    suspend fun currentLicense(@Path("id") ownerId:String):LicenseView

    @GET("api/v1/owners/{id}/licensing/current")
    suspend fun licenseStatus(@Path("id") ownerId:String):LicenseStatusView

    @GET("api/v1/owners/{id}/licensing/entitlement")
    suspend fun entitlement(@Path("id") ownerId:String):SignedEntitlementView

    /**
     * createRenewalQuote posts with no body and returns a quote; renewalQuote reads a quote back
     * by owner and quote id.
     */
    @POST("api/v1/owners/{id}/licensing/renewal-quotes")
    suspend fun createRenewalQuote(@Path("id") ownerId:String):RenewalQuote

    @GET("api/v1/owners/{id}/licensing/renewal-quotes/{quote}")
    suspend fun renewalQuote(
        @Path("id") ownerId:String,
        @Path("quote") quoteId:String
    ):RenewalQuote

    @GET("api/v1/owners/{id}/licensing/provider-mode")
    suspend fun providerMode(@Path("id") ownerId:String):Map<String,String>

    /**
     * Payment flow: start an EcoCash payment, then read it back through payment using its id; both
     * return a PaymentView.
     */
    @POST("api/v1/owners/{id}/licensing/payments/ecocash")
    suspend fun initiateEcoCash(
        @Path("id") ownerId:String,
        @Body body:InitiatePayment
    ):PaymentView

    @GET("api/v1/owners/{id}/licensing/payments/{payment}")
    suspend fun payment(
        @Path("id") ownerId:String,
        @Path("payment") paymentId:String
    ):PaymentView

    /**
     * Mobile verification takes two steps: request returns a challenge, and complete posts the
     * answer and returns the same MobileClaimView type that mobileClaim reads.
     */
    @POST("api/v1/me/mobile-claim/verification/request")
    suspend fun requestMobileVerification(): MobileVerificationChallenge

    @POST("api/v1/me/mobile-claim/verification/complete")
    suspend fun completeMobileVerification(@Body body: CompleteMobileVerification): MobileClaimView

    /**
     * Copy calls are owner-scoped rather than shop-scoped. Products and customers share the
     * CopyRequest body and the CopyResult return.
     */
    @POST("api/v1/owners/{owner}/products/{product}/copy")
    suspend fun copyProduct(
        @Path("owner") ownerId:String,
        @Path("product") productId:String,
        @Body body:CopyRequest
    ):CopyResult

    @POST("api/v1/owners/{owner}/customers/{customer}/copy")
    suspend fun copyCustomer(
        @Path("owner") ownerId:String,
        @Path("customer") customerId:String,
        @Body body:CopyRequest
    ):CopyResult

}
