/*
 * Covers the stock, shop, cart and orders screens against the server's shop state for the
 * signed-in patient. Tests seed that state or read it through p.shop(), always inside
 * synchronized(Stub), because the server's request threads use the same lock. Most checks pair a
 * line on screen with the stored value behind it: a stock balance, a cart quantity, an order's
 * items and address, or a payment status. Seeding state directly lets the tests reach cases the
 * screens alone can't, such as a cart holding more than is available, or a payment that only
 * billing would settle.
 */
package com.solmetro.patient

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.stub.Order
import com.solmetro.stub.Stub
import com.solmetro.stub.Transaction
import com.solmetro.stub.shop
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShopTest : AppTest() {
    @Test
    fun openingStockAndAUnitUsedShowTheBalance() {
        val p = launchSignedIn()
        phone.tap("My stock")
        phone.see("No stock recorded yet.")
        // No product, then a product without a quantity: a message, nothing sent.
        phone.type("Quantity", "21")
        phone.tap("Save opening stock")
        phone.see("Choose a product and a quantity.")
        phone.type("Quantity", "")
        phone.tap("Product")
        phone.tap("Lancets (100)")
        // A product with no quantity is also refused, and no stock move reaches the server.
        phone.tap("Save opening stock")
        assertTrue(synchronized(Stub) { p.shop().moves.isEmpty() })
        phone.type("Quantity", "21")
        phone.tap("Save opening stock")
        phone.see("Balance: 21")
        phone.dontSee("Reorder soon")
        phone.tap("Mark used")
        phone.see("Balance: 20")
        // The reorder hint shows at 20 and not at 21, and the server's balance follows each step.
        phone.see("Reorder soon")
        phone.tap("Restock +1")
        phone.see("Balance: 21")
        phone.dontSee("Reorder soon")
        // p2 is the id behind Lancets (100); the server's balance matches the screen.
        assertEquals(21, synchronized(Stub) { p.shop().balance("p2") })
    }

    @Test
    fun shopListsProductsInTheAppLanguageAndSetsAbsoluteCartQuantities() {
        val p = launchSignedIn()
        // The language is set before the shop opens, so the list loads with Urdu product names.
        runBlocking { SessionStore(phone.app).setLanguage("ur") }
        phone.tap("Shop")
        phone.see("لینسٹ (100)")
        phone.see("PKR 1,850")
        phone.tap("Add to cart")
        phone.see("In cart: 1")
        phone.see("Cart (1)")
        // The first stepper is now the strips' cart stepper.
        phone.tap("Increase")
        phone.see("In cart: 2")
        // The cart holds the absolute quantity 2 for p1, the strips just added.
        assertEquals(mapOf("p1" to 2), synchronized(Stub) { p.shop().cart.toMap() })
        phone.tap("Decrease")
        phone.tap("Decrease")
        // Two decreases from 2 reach 0, which removes the item both on screen and on the server.
        phone.gone("In cart:")
        assertTrue(synchronized(Stub) { p.shop().cart.isEmpty() })
    }

    @Test
    fun cartChangesAQuantityAndPlacesACashOrder() {
        val p = launchSignedIn()
        synchronized(Stub) { p.shop().cart.putAll(mapOf("p1" to 1, "p2" to 1)) }
        phone.tap("Cart")
        // One each of p1 and p2 totals PKR 2,500; the first Increase raises p1 to 2 and the total
        // to 4,350, so p1 costs 1,850 and p2 costs 650.
        phone.see("PKR 2,500")
        phone.tap("Increase")
        phone.see("PKR 4,350")
        // The padding spaces check that the address is stored trimmed.
        phone.type("Address", " House 12, Street 4 ")
        phone.type("City", "Islamabad")
        phone.type("Phone", "0300 1234567")
        phone.tap("Place order")
        phone.see("Payment: Cash on delivery · Unpaid")
        phone.see("Total: PKR 4,350")
        val o = synchronized(Stub) { p.shop().orders.single() }
        assertEquals(listOf("p1" to 2, "p2" to 1), (0 until o.items.length()).map { o.items.getJSONObject(it).let { i -> i.getString("productId") to i.getInt("qty") } })
        // Province and postal code were left blank and are sent as empty strings.
        assertEquals(listOf("House 12, Street 4", "Islamabad", "", "", "0300 1234567"),
            listOf("line1", "city", "province", "postalCode", "phone").map { o.address.getString(it) })
        phone.back()
        // After the order is placed, the cart is empty.
        phone.see("Your cart is empty.")
    }

    @Test
    fun cartChecksAndRefusesAnOrderWithoutAddressOrPhone() {
        val p = launchSignedIn()
        phone.tap("Cart")
        phone.see("Your cart is empty.")
        phone.back()
        // The shop's shelf is shared by every patient: what it has left of the cuffs, as the server lists it.
        val cuffs = runBlocking { SehatApi().shopProducts(p.uid) }.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getString("id") == "p3" }.getInt("available")
        // One more than is available, so the check must name the shortage.
        synchronized(Stub) { p.shop().cart["p3"] = cuffs + 1 }
        phone.tap("Cart")
        phone.tap("Check cart")
        phone.see("Delivery address and phone are missing.")
        phone.see("Blood pressure cuff (M): only $cuffs available.")
        phone.type("Phone", "0300 1234567")
        phone.type("Address", "House 12")
        // Decrease brings p3 down to exactly what is available; the check then passes at cuffs ×
        // 4,200, so 3 cuffs would show ✓ PKR 12,600.
        phone.tap("Decrease")
        phone.tap("Check cart")
        phone.see("✓ PKR %,d".format(cuffs * 4_200))
    }

    @Test
    fun mockCardOrderIsPaidUnderItsOwnKeyAndShownPending() {
        val p = launchSignedIn()
        synchronized(Stub) { p.shop().cart["p2"] = 1 }
        phone.tap("Cart")
        phone.type("Address", "House 12")
        phone.type("Phone", "0300 1234567")
        phone.tap("Card (test)")
        phone.tap("Pay and place order")
        phone.see("Payment: Card (test) · Pending")
        phone.see("You can pay later.")
        synchronized(Stub) {
            val o = p.shop().orders.single()
            // The payment is stored under the key android-<order id>, and its id is the
            // transaction id on the order.
            assertEquals(o.transactionId, p.shop().payments.getValue("android-${o.id}").id)
            // Billing settles it (only test code can): the orders list shows it paid.
            p.shop().payments.getValue("android-${o.id}").status = "PAID"
        }
        // Opening Orders loads the list again, so the status set above shows as Paid.
        phone.tap("Orders")
        phone.see("Payment: Card (test) · Paid")
    }

    @Test
    fun ordersShowEachOrderWithItsTimelineAndLeadToTheShopWhenNone() {
        val p = launchSignedIn()
        phone.tap("Orders")
        phone.see("No orders yet. Visit the shop.")
        phone.tap("Shop")
        phone.see("Glucose test strips (50)")
        // One line of 2 × p1; the stored total 370000 shows as PKR 3,700, so totals are held in
        // hundredths.
        val item = JSONArray().put(JSONObject().put("productId", "p1").put("qty", 2))
        synchronized(Stub) {
            p.shop().orders += Order("cash0001-order", item, JSONObject(), 370000)
            // The card order names tx-9, and a payment with that id is stored, so it shows as a
            // card payment, pending; the cash order has no transaction.
            p.shop().orders += Order("card0002-order", item, JSONObject(), 370000).apply { transactionId = "tx-9" }
            p.shop().payments["k"] = Transaction("tx-9", "card0002-order")
        }
        // Going back returns to Orders, which reloads and now lists both seeded orders.
        phone.back()
        // The order id is shortened to its first eight characters plus an ellipsis.
        phone.see("Order cash0001…")
        phone.see("Payment: Cash on delivery · Unpaid")
        phone.see("Payment: Card (test) · Pending")
        phone.see("Total: PKR 3,700 · 2 items")
        phone.tap("Timeline ▼")
        phone.see("Order placed")
        phone.see("Confirmed")
        phone.see("In progress")
        phone.see("Delivered")
        phone.tap("Timeline ▲")
        phone.dontSee("Order placed")
    }
}
