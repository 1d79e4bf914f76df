// Stand-in for the real Sehat backend: the stock, shop, cart, orders and payments part of the stub API.
// The payment side is a billing stand-in: a card payment stays pending; only test code marks a
// transaction paid.
package com.solmetro.stub

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A card payment started for an order; the billing stand-in never settles it. */
class Transaction(val id: String, val orderId: String) {
    var status = "PENDING"
}

class Order(val id: String, val items: JSONArray, val address: JSONObject, val totalPaisa: Long) {
    val createdAt: String = Instant.now().toString()
    var transactionId: String? = null
}

/** One patient's stock ledger (signed moves per product), cart, orders and card payments. */
class ShopState {
    val moves = mutableListOf<Pair<String, Int>>()
    val cart = LinkedHashMap<String, Int>()
    val orders = mutableListOf<Order>()
    val payments = LinkedHashMap<String, Transaction>()
    fun balance(productId: String) = moves.filter { it.first == productId }.sumOf { it.second }
}

fun Patient.shop(): ShopState = part("shop") { ShopState() }

/** Units the shop can still sell, by product (the seed's stock less what orders took). */
private val shelf = HashMap<String, Int>()

private fun products(): List<JSONObject> = Stub.seed.getJSONArray("products").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

private fun product(id: String): JSONObject =
    products().firstOrNull { it.getString("id") == id } ?: throw ApiError(404, "UNKNOWN_PRODUCT", "Unknown product.")

private fun available(p: JSONObject) = shelf.getOrPut(p.getString("id")) { p.optInt("available") }

private fun name(p: JSONObject, lang: String) = if (lang == "ur") p.optString("nameUr").ifBlank { p.getString("name") } else p.getString("name")

private fun imageUrl(p: JSONObject) = "${Stub.origin}/${p.getString("image")}"

private fun ShopState.isLow(productId: String) = balance(productId) <= product(productId).optInt("lowAt")

private fun qty(o: JSONObject): Int = o.optInt("qty", -1).also { if (it < 0) throw ApiError(400, "VALIDATION", "Quantity must be 0 or more.") }

/** What stands in the way of ordering [items] to [address]; empty when the order can go ahead. */
private fun problems(items: JSONArray, address: JSONObject?): List<String> {
    val out = mutableListOf<String>()
    if (items.length() == 0) out += "Your cart is empty."
    for (i in 0 until items.length()) {
        val it = items.getJSONObject(i)
        val p = product(it.getString("productId"))
        val q = qty(it)
        if (q < 1) out += "${p.getString("name")}: quantity must be at least 1."
        else if (q > available(p)) out += "${p.getString("name")}: only ${available(p)} available."
    }
    if (address == null || address.optString("line1").isBlank() || address.optString("phone").isBlank()) {
        out += "Delivery address and phone are missing."
    }
    return out
}

private fun total(items: JSONArray) = (0 until items.length()).sumOf {
    val it = items.getJSONObject(it)
    product(it.getString("productId")).getInt("pricePaisa").toLong() * it.getInt("qty")
}

private val steps = listOf(
    Triple("PLACED", "Order placed", "آرڈر موصول ہو گیا"),
    Triple("CONFIRMED", "Confirmed", "تصدیق ہو گئی"),
    Triple("OUT_FOR_DELIVERY", "Out for delivery", "ڈیلیوری کے لیے روانہ"),
    Triple("DELIVERED", "Delivered", "پہنچا دیا گیا"),
)

private fun ShopState.toJson(o: Order): JSONObject {
    // Placed is done at once; the clinic's confirmation is the step in progress.
    val timeline = Stub.array(steps.mapIndexed { i, (key, label, labelUr) ->
        Stub.json("key" to key, "label" to label, "labelUr" to labelUr,
            "state" to when (i) { 0 -> "done"; 1 -> "current"; else -> "upcoming" }, "at" to if (i == 0) o.createdAt else null)
    })
    val tx = o.transactionId?.let { payments.values.first { t -> t.id == it } }
    return Stub.json("id" to o.id, "status" to "PLACED", "paymentStatus" to (tx?.status ?: "UNPAID"),
        "transactionId" to o.transactionId, "totalPaisa" to o.totalPaisa, "createdAt" to o.createdAt,
        "items" to o.items, "address" to o.address, "timeline" to timeline)
}

private fun ShopState.order(id: String) = orders.firstOrNull { it.id == id } ?: throw ApiError(404, "ORDER_NOT_FOUND", "Order not found.")

private fun ShopState.transaction(id: String?) =
    payments.values.firstOrNull { it.id == id } ?: throw ApiError(404, "TRANSACTION_NOT_FOUND", "Payment not found.")

private fun Transaction.toJson() = Stub.json("transactionId" to id, "orderId" to orderId, "status" to status)

internal fun Stub.installShop() {
    route("GET", "/patient/shop/products") { r, _ ->
        array(products().map {
            json("id" to it.getString("id"), "sku" to it.getString("sku"), "kind" to it.getString("kind"),
                "name" to name(it, r.query["lang"].orEmpty()), "pricePaisa" to it.getInt("pricePaisa"),
                "available" to available(it), "imageUrl" to imageUrl(it))
        })
    }

    route("GET", "/patient/stock") { _, p ->
        val s = p.shop()
        array(s.moves.map { it.first }.distinct().map { id ->
            json("productId" to id, "name" to name(product(id), p.language), "balance" to s.balance(id), "low" to s.isLow(id))
        })
    }
    route("POST", "/patient/stock/opening") { r, p ->
        val b = r.json()
        val id = product(b.getString("productId")).getString("id")
        if (qty(b) < 1) throw ApiError(400, "VALIDATION", "Quantity must be at least 1.")
        p.shop().moves += id to b.getInt("qty")
        json("productId" to id, "balance" to p.shop().balance(id))
    }
    route("POST", "/patient/stock/use") { r, p ->
        val b = r.json()
        val id = product(b.getString("productId")).getString("id")
        val s = p.shop()
        if (qty(b) < 1) throw ApiError(400, "VALIDATION", "Quantity must be at least 1.")
        if (b.getInt("qty") > s.balance(id)) throw ApiError(409, "INSUFFICIENT_STOCK", "Not enough stock left.")
        s.moves += id to -b.getInt("qty")
        json("productId" to id, "balance" to s.balance(id), "low" to s.isLow(id))
    }

    route("GET", "/patient/cart") { _, p ->
        array(p.shop().cart.map { (id, qty) ->
            val it = product(id)
            json("productId" to id, "qty" to qty, "name" to name(it, p.language), "sku" to it.getString("sku"),
                "imageUrl" to imageUrl(it), "pricePaisa" to it.getInt("pricePaisa"))
        })
    }
    // The quantity is absolute; 0 takes the line out.
    route("POST", "/patient/cart") { r, p ->
        val b = r.json()
        val id = product(b.getString("productId")).getString("id")
        val q = qty(b)
        if (q == 0) p.shop().cart.remove(id) else p.shop().cart[id] = q
        json("productId" to id, "qty" to q)
    }
    route("POST", "/patient/cart/validate") { r, _ ->
        val b = r.json()
        val items = b.optJSONArray("items") ?: JSONArray()
        val problems = problems(items, b.optJSONObject("address"))
        json("ok" to problems.isEmpty(), "problems" to array(problems), "totalPaisa" to total(items))
    }

    route("POST", "/patient/orders") { r, p ->
        val b = r.json()
        val items = b.optJSONArray("items") ?: JSONArray()
        val address = b.optJSONObject("address")
        val problems = problems(items, address)
        if (problems.isNotEmpty()) throw ApiError(409, "ORDER_REFUSED", problems.joinToString(" "))
        val lines = array((0 until items.length()).map {
            val it = items.getJSONObject(it)
            val pr = product(it.getString("productId"))
            shelf[pr.getString("id")] = available(pr) - it.getInt("qty")
            json("productId" to pr.getString("id"), "qty" to it.getInt("qty"), "name" to pr.getString("name"), "pricePaisa" to pr.getInt("pricePaisa"))
        })
        val o = Order(UUID.randomUUID().toString(), lines, address!!, total(items))
        p.shop().orders.add(0, o)
        p.shop().cart.clear()
        p.shop().toJson(o)
    }
    route("GET", "/patient/orders") { _, p -> array(p.shop().orders.map { p.shop().toJson(it) }) }
    route("GET", "/patient/orders/([^/]+)") { r, p -> p.shop().let { it.toJson(it.order(r.groups[0])) } }
    // The same Idempotency-Key gives the same transaction.
    route("POST", "/patient/orders/([^/]+)/pay") { r, p ->
        val s = p.shop()
        val o = s.order(r.groups[0])
        val key = r.headers["idempotency-key"].orEmpty()
        if (key.isBlank()) throw ApiError(400, "VALIDATION", "Idempotency-Key is missing.")
        val tx = s.payments.getOrPut(key) { Transaction(nextId("tx"), o.id) }
        if (tx.orderId != o.id) throw ApiError(409, "IDEMPOTENCY_CONFLICT", "This payment key belongs to another order.")
        o.transactionId = tx.id
        tx.toJson()
    }
    // Back from the (stand-in) billing page: nothing is settled, the transaction stays pending.
    route("GET", "/patient/payments/return") { r, p -> p.shop().transaction(r.query["transactionId"]).toJson() }
    route("GET", "/patient/payments/([^/]+)/status") { r, p -> p.shop().transaction(r.groups[0]).toJson() }

    dashboardParts += { p, o ->
        val s = p.shop()
        o.put("lowStock", s.moves.map { it.first }.distinct().count { s.isLow(it) })
        o.put("cartCount", s.cart.values.sum())
    }
}
