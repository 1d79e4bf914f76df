/*
 * Shows the patient's stock balances and a form for recording opening stock. Stock and then the
 * product catalogue are loaded per uid, so a stock failure leaves the catalogue unloaded. The
 * selection, quantity text, busy flag, messages and list are MutableState holders shared by every
 * stock card and the form card, so a change made through one is seen by the others. addOpening and
 * adjustStock write through the api and then replace items with a fresh api.patientStock result
 * instead of editing the list in place.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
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
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** My stock: one card per product with its balance, then the opening-stock form. */
@Composable
fun StockScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means loading; it stays null, with the spinner showing, if the first fetch fails.
    val items = remember { mutableStateOf<JSONArray?>(null) }
    val catalogue = remember { mutableStateOf<JSONArray?>(null) }
    val catalogueExpanded = remember { mutableStateOf(false) }
    val selectedProductName = remember { mutableStateOf("") }
    val selectedProductId = remember { mutableStateOf<String?>(null) }
    val qtyText = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(uid) {
        try {
            items.value = api.patientStock(uid)
            catalogue.value = api.shopProducts(uid)
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenScaffold(stringResource(R.string.my_stock), onBack) {
        error.value?.let { Text(it, color = SehatColors.red) }
        msg.value?.let { Text(it, color = SehatColors.green) }
        val list = items.value
        if (list == null) {
            CircularProgressIndicator(Modifier.size(28.dp), color = SehatColors.green, strokeWidth = 3.dp)
        } else if (list.length() == 0) {
            Text(stringResource(R.string.empty_stock), color = SehatColors.mute)
        } else {
            for (i in 0 until list.length()) {
                val row = list.getJSONObject(i)
                val balance = row.optDouble("balance", 0.0)
                // Whole balances print without a fraction, e.g. 3.0 shows "3" and 2.5 shows "2.5";
                // a missing balance counts as 0.
                val balLabel = if (balance % 1.0 == 0.0) balance.toLong().toString() else balance.toString()
                SehatCard {
                    // The low flag comes straight from the server row; an absent flag reads false.
                    StockCardContent(
                        row.optBoolean("low"), row, balLabel, scope, api, uid, context, balance, busy,
                        selectedProductId, selectedProductName, qtyText, msg, items, error,
                    )
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(6.dp))
        SehatCard {
            StockScreenContent(
                context, scope, api, uid, catalogue, catalogueExpanded, selectedProductName, selectedProductId,
                qtyText, busy, msg, items, error,
            )
        }
    }
}

/** Records [qty] of [productId] as opening stock and reloads the list; [clearForm] also empties the form. */
internal fun addOpening(
    scope: CoroutineScope,
    api: SehatApi,
    uid: String,
    ctx: Context,
    busy: MutableState<Boolean>,
    selectedProductId: MutableState<String?>,
    selectedProductName: MutableState<String>,
    qtyText: MutableState<String>,
    msg: MutableState<String?>,
    items: MutableState<JSONArray?>,
    error: MutableState<String?>,
    productId: String,
    qty: Int,
    clearForm: Boolean = true,
) {
    // busy, msg and error are set synchronously, before the coroutine starts.
    busy.value = true
    msg.value = null
    error.value = null
    // Not a suspend function: the network work runs in a coroutine launched in the caller's scope,
    // so this returns at once.
    scope.launch {
        try {
            api.addOpeningStock(uid, productId, qty)
            // With clearForm false, the selected product and typed quantity are kept.
            if (clearForm) {
                selectedProductId.value = null
                selectedProductName.value = ""
                qtyText.value = ""
            }
            // Set before the reload, so a failing reload shows this success text together with the
            // error.
            msg.value = ctx.getString(R.string.stock_added_ok)
            items.value = api.patientStock(uid)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Runs even when a call throws, so busy never stays true.
            busy.value = false
        }
    }
}

/** Marks one unit of the row's product used, then reloads the list; nothing is left to use below 1. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun adjustStock(
    row: JSONObject,
    api: SehatApi,
    uid: String,
    balance: Double,
    ctx: Context,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    items: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    // Balances below one unit, such as 0.5, return without any call and leave msg and error
    // untouched.
    if (balance < 1) return
    msg.value = null
    error.value = null
    try {
        // getString throws when productId is missing; that is caught and shown as error. Unlike
        // addOpening, this function does not touch busy.
        api.useStock(uid, row.getString("productId"), 1)
        msg.value = ctx.getString(R.string.saved_ok)
        items.value = api.patientStock(uid)
    } catch (e: Exception) {
        error.value = e.message
    }
}
