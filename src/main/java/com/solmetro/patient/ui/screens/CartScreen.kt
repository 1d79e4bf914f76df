/*
 * Shows the patient's cart and collects delivery and payment details for an order. refreshCart
 * loads the cart JSONArray into a state that is also handed to each line's content, together with
 * the scope, api, uid and error states. Line amounts and the total are recomputed from pricePaisa
 * × qty on every recomposition. Validate sends cartItemsPayload and orderAddressPayload built from
 * the current fields and shows the server's verdict in msg. Place order passes every field state
 * to placeCartOrder, and the button is disabled while busy is set.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Cart lines with steppers, total, delivery address and phone, payment method and Place order. */
@Composable
fun CartScreen(api: SehatApi, uid: String, onBack: () -> Unit, onOrdered: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as an empty array, so the empty-cart text shows until the first load and after a
    // failed one.
    val cart = remember { mutableStateOf(JSONArray()) }
    val error = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val line1 = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val province = remember { mutableStateOf("") }
    val postal = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // "cod" is the default; only "cod" and "card_mock" are offered below.
    val payMethod = remember { mutableStateOf("cod") }
    // refreshCart launches on the remembered scope, not on this effect's coroutine, so a uid
    // change does not cancel a load that is already running.
    LaunchedEffect(uid) { refreshCart(scope, api, uid, cart, error) }
    ScreenScaffold(stringResource(R.string.cart), onBack) {
        error.value?.let { Text(it, color = SehatColors.red) }
        val rows = cart.value
        if (rows.length() == 0) {
            Text(stringResource(R.string.empty_cart), color = SehatColors.mute)
        } else {
            // Lines carry the unit price; the total is their sum.
            val totalPaisa = (0 until rows.length()).sumOf { rows.getJSONObject(it).let { r -> r.optLong("pricePaisa") * r.optInt("qty") } }
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                // Uses the same product as the total, so the line amounts add up to it.
                val linePaisa = row.optLong("pricePaisa") * row.optInt("qty")
                // The name falls back to the sku when it is blank or missing.
                val line = CartRowContent(
                    optTextOrEmpty(row, "imageUrl"), optTextOrEmpty(row, "name").ifBlank { row.optString("sku") },
                    linePaisa / 100.0, row, scope, api, uid, cart, error,
                )
                SehatCard { line(this) }
                Spacer(Modifier.height(10.dp))
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.bill_total), Modifier.weight(1f), fontWeight = FontWeight.Bold, color = SehatColors.ink)
                Text(formatPkr(totalPaisa / 100.0), fontWeight = FontWeight.Bold, color = SehatColors.green)
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.delivery), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            CartField(line1, stringResource(R.string.cart_address_line))
            CartField(city, stringResource(R.string.cart_city))
            CartField(province, stringResource(R.string.cart_province))
            CartField(postal, stringResource(R.string.cart_postal_code))
            CartField(phone, stringResource(R.string.phone))
            LinkTextButton(stringResource(R.string.validate_cart), onClick = {
                scope.launch {
                    // Clears the previous verdict so a stale result does not stay on screen while
                    // the request runs.
                    msg.value = null
                    try {
                        // A blank address line yields null, so validation then runs without an
                        // address.
                        val address = orderAddressPayload(line1.value, city.value, province.value, postal.value, phone.value)
                        val v = api.validateCart(uid, cartItemsPayload(cart.value), address)
                        val problems = v.optJSONArray("problems") ?: JSONArray()
                        // When ok, the server's totalPaisa is shown, falling back to the locally
                        // summed total if the key is absent. Otherwise each problem string goes on
                        // its own line, and ok=false with no problems gives an empty message.
                        msg.value = if (v.optBoolean("ok")) {
                            "✓ " + formatPkr(v.optLong("totalPaisa", totalPaisa) / 100.0)
                        } else {
                            (0 until problems.length()).joinToString("\n") { problems.optString(it) }
                        }
                    } catch (e: Exception) {
                        msg.value = e.message
                    }
                }
            })
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.payment_method), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            PayOption(payMethod, "cod", stringResource(R.string.pay_cod))
            PayOption(payMethod, "card_mock", stringResource(R.string.pay_card_mock))
            msg.value?.let { Text(it, color = SehatColors.ink) }
            Spacer(Modifier.height(10.dp))
            // The label switches to the pay-and-order wording only for card_mock.
            PrimaryButton(
                stringResource(if (payMethod.value == "card_mock") R.string.pay_place_order else R.string.place_order),
                onClick = {
                    scope.launch {
                        // Passes the state holders themselves, so their values are read at tap
                        // time, not at composition.
                        placeCartOrder(api, uid, onOrdered, busy, msg, cart, line1, city, province, postal, phone, payMethod)
                    }
                },
                enabled = !busy.value,
            )
        }
    }
}

/**
 * Single-line text field bound directly to a string state; every keystroke writes that state.
 */
@Composable
private fun CartField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = ButtonShape,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SehatColors.green, unfocusedBorderColor = SehatColors.line),
    )
}

/**
 * Radio row for one payment code; it shows as selected while payMethod holds that code.
 */
@Composable
private fun PayOption(payMethod: MutableState<String>, value: String, label: String) {
    // The whole row, label included, picks the method.
    Row(Modifier.selectable(payMethod.value == value) { payMethod.value = value }, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(
            selected = payMethod.value == value,
            onClick = { payMethod.value = value },
            colors = RadioButtonDefaults.colors(selectedColor = SehatColors.green),
        )
        Text(label, color = SehatColors.ink)
    }
}

/** Reloads the cart lines into [cart]; a failure only sets [error]. */
internal fun refreshCart(
    scope: CoroutineScope,
    api: SehatApi,
    uid: String,
    cart: MutableState<in JSONArray>,
    error: MutableState<String?>,
) {
    // Runs on the caller's scope and returns at once. On failure the cart keeps its old value.
    scope.launch {
        try {
            cart.value = api.getCart(uid)
        } catch (e: Exception) {
            error.value = e.message
        }
    }
}

/** The order/validate items: one {productId, qty} per cart line with a quantity. */
internal fun cartItemsPayload(cart: JSONArray): JSONArray {
    val items = JSONArray()
    for (i in 0 until cart.length()) {
        val row = cart.getJSONObject(i)
        // Lines with qty 0, a negative qty or no qty are skipped, and a line without productId
        // throws JSONException from getString. Example:
        // [{productId:"p1",qty:2},{productId:"p2",qty:0}] gives [{productId:"p1",qty:2}].
        if (row.optInt("qty") > 0) items.put(JSONObject().put("productId", row.getString("productId")).put("qty", row.getInt("qty")))
    }
    return items
}

/** Delivery address for the order, or null when there is no address line. */
internal fun orderAddressPayload(line1: String, city: String, province: String, postal: String, phone: String): JSONObject? =
    if (line1.isBlank()) null
    else JSONObject().put("line1", line1.trim()).put("city", city.trim()).put("province", province.trim())
        .put("postalCode", postal.trim()).put("phone", phone.trim())
