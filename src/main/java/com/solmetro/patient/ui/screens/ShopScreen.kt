/*
 * Shows the product list and keeps cartQty, a local map from product id to quantity that mirrors
 * the server cart. On entry, and whenever uid or language changes, products and then the cart are
 * fetched. The three cart helpers below all go through setCartLine. It writes an absolute quantity
 * to the server and updates cartQty only after that call succeeds, with busyId naming the product
 * in flight.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONArray

/** Product list with add-to-cart and a cart stepper per product, and a link to the cart. */
@Composable
fun ShopScreen(api: SehatApi, uid: String, language: String, onBack: () -> Unit, onCart: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means still loading; if shopProducts throws, it stays null and the spinner keeps
    // showing beside the error.
    val products = remember { mutableStateOf<JSONArray?>(null) }
    val busyId = remember { mutableStateOf<String?>(null) }
    val cartQty = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Quantity picked on each card before adding; a product with no entry counts as 1.
    val pickQty = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val msg = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(uid, language) {
        try {
            products.value = api.shopProducts(uid, language)
            // Runs only after products load, so a cart failure leaves the list visible with no
            // quantities and an error line.
            val cart = api.getCart(uid)
            // getString and getInt throw on a missing field, which lands in the catch; a repeated
            // productId keeps its last qty.
            cartQty.value = (0 until cart.length()).associate {
                cart.getJSONObject(it).getString("productId") to cart.getJSONObject(it).getInt("qty")
            }
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenScaffold(stringResource(R.string.shop), onBack) {
        // Counts units, not lines: {a: 2, b: 1} gives 3. At 0 the plain cart label is shown.
        val count = cartQty.value.values.sum()
        LinkTextButton(
            if (count > 0) stringResource(R.string.cart_with_count, count) else stringResource(R.string.cart),
            onCart,
        )
        error.value?.let { Text(it, color = SehatColors.red) }
        msg.value?.let { Text(it, color = SehatColors.green) }
        val list = products.value
        if (list == null) {
            CircularProgressIndicator(Modifier.size(28.dp), color = SehatColors.green, strokeWidth = 3.dp)
        } else if (list.length() == 0) {
            Text(stringResource(R.string.shop_coming_soon), color = SehatColors.mute)
        } else {
            for (i in 0 until list.length()) {
                val p = list.getJSONObject(i)
                val id = p.getString("id")
                // A blank name falls back to the product's sku.
                val card = ShopScreenCardContent(
                    cartQty.value[id] ?: 0, p, optTextOrEmpty(p, "name").ifBlank { p.optString("sku") },
                    p.optInt("available", 0), scope, id, api, uid, context, busyId, cartQty, msg, error,
                    pickQty.value[id] ?: 1, pickQty,
                )
                SehatCard { card(this) }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/** Add-button label: "Add to cart", or "Out of stock" when none is available. */
internal fun ShopScreenButtonLabel(available: Int): @Composable RowScope.() -> Unit = {
    Text(if (available > 0) stringResource(R.string.add_to_cart) else "Out of stock")
}

/** Puts the picked quantity in the cart (at most [available]). */
internal suspend fun addPickToCart(
    id: String,
    pick: Int,
    available: Int,
    api: SehatApi,
    uid: String,
    ctx: Context,
    name: String,
    busyId: MutableState<String?>,
    cartQty: MutableState<Map<String, Int>>,
    msg: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Adds to what is already in the cart and caps at stock. For example, 3 in cart plus a pick of
    // 2 with 4 available gives 4. With 0 available it sends 0, which drops the product from
    // cartQty.
    val qty = ((cartQty.value[id] ?: 0) + pick).coerceAtMost(available)
    // The confirmation text appears only when setCartLine reports success.
    if (setCartLine(id, qty, api, uid, busyId, cartQty, error)) msg.value = "$name · ${ctx.getString(R.string.added_to_cart)}"
}

/** Stepper minus: one fewer in the cart; 0 takes the product out. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun decrementCartQty(
    id: String,
    inCart: Int,
    api: SehatApi,
    uid: String,
    ctx: Context,
    busyId: MutableState<String?>,
    cartQty: MutableState<Map<String, Int>>,
    msg: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Clears any earlier confirmation so it does not linger after a later change.
    msg.value = null
    // At 0 it sends 0 again rather than going negative.
    setCartLine(id, (inCart - 1).coerceAtLeast(0), api, uid, busyId, cartQty, error)
}

/** Stepper plus: one more in the cart, up to [available] when that is positive. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun incrementCartQty(
    available: Int,
    inCart: Int,
    id: String,
    api: SehatApi,
    uid: String,
    ctx: Context,
    error: MutableState<String?>,
    busyId: MutableState<String?>,
    cartQty: MutableState<Map<String, Int>>,
    msg: MutableState<String?>,
) {
    msg.value = null
    // With 5 available and 5 in cart it still sends 5; when available is 0 or less, no cap is
    // applied.
    val qty = if (available > 0) (inCart + 1).coerceAtMost(available) else inCart + 1
    setCartLine(id, qty, api, uid, busyId, cartQty, error)
}

// Sets the absolute cart quantity of one product and mirrors it in cartQty; busyId marks it meanwhile.
// False when the call failed (the error is shown).
private suspend fun setCartLine(
    id: String,
    qty: Int,
    api: SehatApi,
    uid: String,
    busyId: MutableState<String?>,
    cartQty: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
): Boolean {
    // Only one product id is held, so a call for a second product replaces the first in busyId.
    busyId.value = id
    error.value = null
    return try {
        api.setCartItem(uid, id, qty)
        // A zero quantity removes the key, so the map never holds zero entries and the count above
        // sums only real lines.
        cartQty.value = if (qty > 0) cartQty.value + (id to qty) else cartQty.value - id
        true
    } catch (e: Exception) {
        error.value = e.message
        false
    } finally {
        busyId.value = null
    }
}
