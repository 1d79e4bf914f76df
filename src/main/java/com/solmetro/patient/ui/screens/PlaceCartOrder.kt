/*
 * Turns the cart and address fields into a new order, then finishes it as pay-on-delivery or runs
 * the mock card payment and its return call. busy covers the whole call, and msg holds the outcome
 * or the exception text.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi

import org.json.JSONArray

internal suspend fun placeCartOrder(
    api: SehatApi,
    uid: String,
    onOrdered: (String) -> Unit,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    cart: MutableState<JSONArray>,
    line1: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<String>,
    postal: MutableState<String>,
    phone: MutableState<String>,
    payMethod: MutableState<String>,
) {
    busy.value = true
    // Clearing msg first keeps an earlier result or error from showing during this attempt.
    msg.value = null
    try {
        val items = cartItemsPayload(cart.value)
        val address = orderAddressPayload(line1.value, city.value, province.value, postal.value, phone.value)
        val created = api.createOrder(uid, items, address)
        val id = created.getString("id")
        // Any method other than card_mock is treated as pay on delivery.
        if (payMethod.value != "card_mock") {
            msg.value = "Order placed · pay on delivery"
        } else {
            // Mock card: pay the order, then report the transaction back
            val pay = api.payOrder(uid, id, "android-$id")
            api.paymentReturn(uid, pay.getString("transactionId"))
            msg.value = "Order placed · mock card checkout started"
        }
        // This runs only when every call above succeeded, because any exception skips it.
        onOrdered(id)
    } catch (e: Exception) {
        msg.value = e.message
    } finally {
        busy.value = false
    }
}
