/*
 * Loads the patient's orders once per uid and renders them as cards. A spinner shows before the
 * reply, an error line shows on failure, and an empty list gets a button to the shop. Each card
 * receives precomputed labels: payment method and status from orderPayLabel, a display date, the
 * summed item quantity and the fulfilment status in words. Only one card can be open at a time,
 * because a single expanded-id state is shared by all cards. OrderStatusTimeline draws one order's
 * steps, choosing each label's language with English fallbacks.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONArray
import org.json.JSONObject

/** My orders, newest as the server sends them; each card opens its status timeline. */
@Composable
fun OrdersScreen(api: SehatApi, uid: String, language: String, onBack: () -> Unit, onShop: () -> Unit) {
    // Null means not loaded yet; an empty array means the patient has no orders.
    val orders = remember { mutableStateOf<JSONArray?>(null) }
    // Holds at most one id, so opening one card closes any other.
    val expandedId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(uid) {
        try {
            orders.value = api.myOrders(uid)
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenScaffold(stringResource(R.string.orders), onBack) {
        error.value?.let { Text(it, color = SehatColors.red) }
        val list = orders.value
        if (list == null) {
            // The spinner shows only while nothing has loaded and no error is set. After a failure
            // only the error text remains.
            if (error.value == null) CircularProgressIndicator(Modifier.size(28.dp), color = SehatColors.green, strokeWidth = 3.dp)
        } else if (list.length() == 0) {
            Text(stringResource(R.string.empty_orders), color = SehatColors.mute)
            Spacer(Modifier.height(10.dp))
            PrimaryButton(stringResource(R.string.shop), onShop)
        } else {
            for (i in 0 until list.length()) {
                val o = list.getJSONObject(i)
                // Every order must carry an id, because getString throws when it is missing,
                // unlike the opt calls used for the other fields.
                val id = o.getString("id")
                val items = o.optJSONArray("items") ?: JSONArray()
                SehatCard {
                    // itemCount adds qty across lines: lines with qty 2 and 3 give 5, and a line
                    // without qty adds 0.
                    OrdersScreenSehatCardContent(
                        id = id,
                        payLabel = orderPayLabel(o, optTextOrEmpty(o, "paymentStatus")),
                        createdLabel = optTextOrEmpty(o, "createdAt").let { if (it.isBlank()) it else formatDisplayDate(it) },
                        itemCount = (0 until items.length()).sumOf { items.getJSONObject(it).optInt("qty") },
                        o = o,
                        fulfilmentLabel = statusWords(optTextOrEmpty(o, "status")),
                        ur = language == "ur",
                        open = expandedId.value == id,
                        expandedId = expandedId,
                    )
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/** "Cash on delivery · Unpaid": card when the order has a payment transaction, then the payment status. */
@Composable
internal fun orderPayLabel(o: JSONObject, status: String): String {
    // An order counts as paid by card only when transactionId is non-blank; otherwise it is cash
    // on delivery.
    val method = stringResource(if (optTextOrEmpty(o, "transactionId").isBlank()) R.string.pay_cod else R.string.pay_card_mock)
    // A blank status shows the method alone.
    return if (status.isBlank()) method else method + " · " + statusWords(status)
}

// "OUT_FOR_DELIVERY" → "Out for delivery".
private fun statusWords(code: String): String = code.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

/** Order steps, one line each: a dot coloured by state, the step label and its state (and time). */
@Composable
internal fun OrderStatusTimeline(timeline: JSONArray, ur: Boolean) {
    Column(Modifier.padding(top = 4.dp)) {
        for (i in 0 until timeline.length()) {
            val step = timeline.getJSONObject(i)
            val state = step.optString("state")
            // A missing or unknown state falls to upcoming, drawn with the neutral line colour.
            val (color, stateRes) = when (state) {
                "done" -> SehatColors.green to R.string.order_step_done
                "current" -> SehatColors.amber to R.string.order_step_current
                "skipped" -> SehatColors.mute to R.string.order_step_skipped
                "cancelled" -> SehatColors.red to R.string.order_step_cancelled
                else -> SehatColors.line to R.string.order_step_upcoming
            }
            // The label falls back in order: the Urdu label when ur is set, then the English
            // label, then the step key in words. For example, key DELIVERED with no labels shows
            // "Delivered".
            val label = (if (ur) optTextOrEmpty(step, "labelUr") else "")
                .ifBlank { optTextOrEmpty(step, "label") }.ifBlank { statusWords(step.optString("key")) }
            val at = optTextOrEmpty(step, "at")
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(12.dp).background(color, CircleShape))
                Spacer(Modifier.width(10.dp))
                Column {
                    // Only the current step is bold.
                    Text(label, color = SehatColors.ink, fontWeight = if (state == "current") FontWeight.Bold else FontWeight.Normal)
                    // The time is appended only when the step has one.
                    Text(
                        stringResource(stateRes) + if (at.isBlank()) "" else " · " + formatDisplayDate(at),
                        color = SehatColors.mute,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
