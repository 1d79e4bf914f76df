/*
 * Sets the cart item one higher on the server, then reloads the cart. A failure in either call is
 * written to error instead of being thrown.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

private suspend fun incrementCartItem(
    api: SehatApi,
    uid: String,
    productId: String,
    qty: Int,
    scope: CoroutineScope,
    cart: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    try {
        api.setCartItem(uid, productId, qty + 1)
        // The reload starts only after setCartItem returns, so the cart shows the server's updated
        // quantity.
        refreshCart(scope, api, uid, cart, error)
    } catch (e: Exception) {
        error.value = e.message
    }
}
