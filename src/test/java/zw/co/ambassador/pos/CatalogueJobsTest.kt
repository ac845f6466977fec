/*
 * Exercises app.catalogue against standIn: products and customers are created, edited and copied
 * to other shops. Each result is checked in the local database and also by reading the server back
 * through a fresh API client from NetworkModule. The last test fixes how copy requests reuse or
 * replace a stored idempotency key.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.ambassador.pos.network.CustomerRequest
import zw.co.ambassador.pos.network.NetworkModule
import zw.co.ambassador.pos.network.ProductRequest

/** Products and customers through app.catalogue against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogueJobsTest : StandInJobTest() {
    @Test
    fun productsAreCreatedWithStockRepricedRefreshedAndCopied() = runBlocking {
        val b = refusedBusiness()
        val bread = product(b, opening = 12)
        // compareTo is used rather than equals, because BigDecimal equals also compares scale, and
        // the stored 12 may carry a different scale.
        assertEquals(0, BigDecimal(12).compareTo(dao.stockNow(b.shop.id, bread.id)))
        assertEquals("12", standIn.stockOf(b.shop.id, bread.id))

        app.catalogue.updateProduct(b.shop.id, bread.id, b.device, ProductRequest("Bread", "1.75", "1.00"))
        // Clearing the local products means the refresh is the only source of the row read back.
        // So the 1.75 price and version 2 must come from the server.
        dao.clearProducts(b.owner.id)
        app.catalogue.refresh(b.shop.id, b.device)
        val refreshed = dao.product(b.shop.id, bread.id)!!
        assertEquals(BigDecimal("1.75"), refreshed.sellingPrice)
        assertEquals(2L, refreshed.version)

        val branch = standIn.addShop(b.owner.id, "Branch")
        val copy = app.catalogue.copyProduct(b.owner.id, refreshed, listOf(branch))
        assertEquals("COMPLETED", copy.status)
        val copied = NetworkModule.api(app.session).products(branch).single()
        // The branch's copy records the source product's id as its provenance and keeps the
        // updated 1.75 price.
        assertEquals(bread.id, copied.provenance?.copiedFromEntityId)
        assertEquals("1.75", copied.sellingPrice)
    }

    @Test
    fun customersAreSavedEditedAndCopied() = runBlocking {
        val b = refusedBusiness()
        val created = app.catalogue.createCustomer(b.shop.id, b.device, CustomerRequest("Tendai Moyo", "0771234567"))
        app.catalogue.updateCustomer(b.shop.id, created.id, b.device, CustomerRequest("Tendai Moyo", "0771234567", notes = "Pays Fridays"))
        val saved = dao.customer(b.shop.id, created.id)!!
        assertEquals("Pays Fridays", saved.notes)

        val branch = standIn.addShop(b.owner.id, "Branch")
        val copy = app.catalogue.copyCustomer(b.owner.id, saved, listOf(branch))
        assertEquals("COPIED", copy.destinations.single().status)
        assertEquals("Tendai Moyo", NetworkModule.api(app.session).customers(branch).single().name)
    }

    @Test
    fun copiesReuseTheirKeyOnlyForTheSameShopsAndRefuseEmptyOrSourceDestinations() = runBlocking {
        val b = refusedBusiness()
        val bread = product(b)
        val branch = standIn.addShop(b.owner.id, "Branch")
        val town = standIn.addShop(b.owner.id, "Town")

        val first = app.catalogue.copyProduct(b.owner.id, bread, listOf(branch))
        // The same shops again resend the stored key, so the server answers the first copy again.
        val again = app.catalogue.copyProduct(b.owner.id, bread, listOf(branch, branch))
        assertEquals(first, again)
        assertEquals(1, NetworkModule.api(app.session).products(branch).size)
        // Other shops get a new key: the branch already has the product, the town gets it.
        val wider = app.catalogue.copyProduct(b.owner.id, bread, listOf(town, branch))
        assertNotEquals(first.idempotencyKey, wider.idempotencyKey)
        // The result is PARTIAL because one destination conflicts (the branch already has the
        // copy) while the other is copied.
        assertEquals("PARTIAL", wider.status)
        assertEquals(mapOf(branch to "CONFLICT", town to "COPIED"), wider.destinations.associate { it.destinationShopId to it.status })
        // Asking for those shops again (a retry) resends the newer key, not the first one.
        assertEquals(wider, app.catalogue.copyProduct(b.owner.id, bread, listOf(branch, town)))

        val stored = dao.copyAttempt("PRODUCT", bread.id)
        failure<IllegalArgumentException> { app.catalogue.copyProduct(b.owner.id, bread, emptyList()) }
        failure<IllegalArgumentException> { app.catalogue.copyProduct(b.owner.id, bread, listOf(town, b.shop.id)) }
        // Refused requests, whether empty or including the source shop, throw and leave the stored
        // attempt exactly as it was.
        assertEquals(stored, dao.copyAttempt("PRODUCT", bread.id))
    }
}
