/*
 * Checks MainViewModel's shop, product and customer actions for a signed-in owner, reading results
 * from the model's state and from dao. secondShop adds a shop on standIn that serves as the switch
 * target and the copy destination. Actions run asynchronously. await waits until a state predicate
 * holds, and eventually polls the database until a predicate holds. Most changes go through
 * model.inShop(); the first createProduct call goes straight to the model and fails validation.
 */
package zw.co.ambassador.pos

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopModelTest : ModelJobTest() {
    /**
     * The shop is added on standIn under the owner taken from the model's current context, which
     * must not be null.
     */
    private fun secondShop(model: MainViewModel) = standIn.addShop(model.state.value.context!!.ownerId, "Second Street")

    @Test
    fun switchingShopIsRefusedWithoutATrustedLicence() {
        val model = signedInOwner()
        model.switchShop(secondShop(model))
        // The refusal leaves no active shop and keeps the stage at LOCKED.
        val refused = model.await { it.message.isNotEmpty() }
        assertEquals("SHOP is not authorized", refused.message)
        assertNull(refused.context?.activeShopId)
        assertEquals("LOCKED", refused.stage)
    }

    @Test
    fun productsAreCreatedWithOpeningStockRepricedAndCopied() {
        val model = signedInOwner()
        val second = secondShop(model)
        val shop = model.inShop().state.value.shop!!
        // A cost of "oops" fails number parsing, so the product is not added.
        model.createProduct("Bread", "1.50", "oops", "")
        assertEquals("Enter a valid number to add the product.", model.await { it.message.isNotEmpty() }.message)
        model.inShop().createProduct("Bread", "1.50", "1.00", "12")
        // Stock is compared with compareTo because BigDecimal.equals also compares scale, so 12
        // and 12.00 would differ.
        model.eventually { dao.productsNow(shop.id).any { dao.stockNow(shop.id, it.id).compareTo(BigDecimal(12)) == 0 } }
        val bread = runBlocking { dao.product(shop.id)!! }
        model.inShop().updateProductPrice(bread, "2.00")
        model.eventually { dao.product(shop.id, bread.id)!!.sellingPrice.compareTo(BigDecimal("2.00")) == 0 }
        // Copying to the second shop reports its outcome in copyResult, which the next line waits
        // for.
        model.inShop().copyProduct(bread, listOf(second))
        assertEquals("COMPLETED", model.await { it.copyResult != null }.copyResult?.status)
    }

    @Test
    fun customersAreSavedEditedAndCopied() {
        val model = signedInOwner()
        val second = secondShop(model)
        val shop = model.inShop().state.value.shop!!
        // A null first argument saves a new customer rather than editing one.
        model.saveCustomer(null, "Chipo", newMobile(), "", "Pays on Fridays")
        model.eventually { dao.customersNow(shop.id).any { it.notes == "Pays on Fridays" } }
        val chipo = runBlocking { dao.customersNow(shop.id).single() }
        model.inShop().saveCustomer(chipo, "Chipo Moyo", chipo.mobileNumber, "chipo@example.com", "")
        model.eventually { dao.customer(shop.id, chipo.id)?.name == "Chipo Moyo" }
        model.inShop().copyCustomer(chipo, listOf(second))
        assertEquals("COMPLETED", model.await { it.copyResult != null }.copyResult?.status)
    }
}
