/*
 * Shows a just-placed order with its total and payment state. If the order has a transaction id, a
 * second call to the payment endpoint fetches a status that replaces the order's own; otherwise
 * the order's paymentStatus stands. Until the status reads PAID in any letter case, a pay-later
 * note is shown. The orders button is always shown.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONObject

/** The order just placed and where its payment stands; the payment side is a stand-in, so it stays unpaid/pending. */
@Composable
fun PaymentPlaceholderScreen(
    api: SehatApi,
    uid: String,
    orderId: String?,
    onBack: () -> Unit,
    onViewOrders: () -> Unit,
) {
    val order = remember { mutableStateOf<JSONObject?>(null) }
    val payStatus = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(uid, orderId) {
        // Without an order id nothing is fetched, and the screen shows only the orders button.
        if (orderId == null) return@LaunchedEffect
        try {
            val o = api.getOrder(uid, orderId)
            payStatus.value = optTextOrEmpty(o, "paymentStatus")
            // The order appears with its own status first, before the payment lookup finishes.
            order.value = o
            // A card order has a transaction; its status comes from the payment side.
            val tx = optTextOrEmpty(o, "transactionId")
            // If this lookup fails, the error is shown but the card stays, with the order's own
            // status.
            if (tx.isNotBlank()) payStatus.value = optTextOrEmpty(api.paymentStatus(uid, tx), "status")
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenScaffold(stringResource(R.string.order_payment), onBack) {
        error.value?.let { Text(it, color = SehatColors.red) }
        val o = order.value
        if (o != null) {
            SehatCard {
                // The id is cut to its first 8 characters and followed by an ellipsis.
                Text(stringResource(R.string.order_id) + " " + o.optString("id").take(8) + "…", fontWeight = FontWeight.Bold, color = SehatColors.ink)
                Text(
                    stringResource(R.string.order_total) + ": " + formatPkr(o.optDouble("totalPkr", o.optInt("totalPaisa") / 100.0)),
                    color = SehatColors.ink,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(stringResource(R.string.order_payment) + ": " + orderPayLabel(o, payStatus.value), color = SehatColors.mute)
                if (!payStatus.value.equals("PAID", ignoreCase = true)) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.payment_later), color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else if (orderId != null && error.value == null) {
            // The spinner shows only while an id exists, nothing has loaded and no error is set.
            CircularProgressIndicator(Modifier.size(28.dp), color = SehatColors.green, strokeWidth = 3.dp)
        }
        Spacer(Modifier.height(12.dp))
        PrimaryButton(stringResource(R.string.orders), onViewOrders)
    }
}
