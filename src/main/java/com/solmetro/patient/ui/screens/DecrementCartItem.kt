/*
 * Sets the cart item one lower on the server, then reloads the cart. A failure in either call is
 * written to error instead of being thrown.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

private suspend fun decrementCartItem(
    api: SehatApi,
    uid: String,
    productId: String,
    qty: Int,
    scope: CoroutineScope,
    cart: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    try {
        // A qty of 0 or below still sends 0, never a negative count.
        api.setCartItem(uid, productId, (qty - 1).coerceAtLeast(0))
        refreshCart(scope, api, uid, cart, error)
    } catch (e: Exception) {
        error.value = e.message
    }
}
