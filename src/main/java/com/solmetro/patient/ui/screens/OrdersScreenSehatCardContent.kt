/*
 * Renders the body of one order card: a header row with a shortened order id, an optional creation
 * label and a status chip, then the payment, total and item-count lines, and a toggle for the
 * status timeline. The caller passes `open` to say whether this card is expanded. The toggle
 * writes either this card's id or null into the shared `expandedId`, so setting one card's id
 * replaces any other.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solmetro.patient.R
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.theme.SehatColors

import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun ColumnScope.OrdersScreenSehatCardContent(
    id: String,
    payLabel: String,
    createdLabel: String,
    itemCount: Int,
    o: JSONObject,
    fulfilmentLabel: String,
    ur: Boolean,
    open: Boolean,
    expandedId: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // weight(1f) gives the text column the width left over after the chip is measured, which
        // keeps the chip at the row's end.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            // Only the first 8 characters are shown, and the ellipsis is added even when the id is
            // shorter than that.
            Text(
                stringResource(R.string.order_id) + " " + id.take(8) + "…",
                color = SehatColors.ink,
                fontWeight = FontWeight.Bold,
            )
            if (createdLabel.isNotBlank()) {
                Text(createdLabel, color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
            }
        }
        // A blank fulfilment label falls back to the payment label, so "" with "Paid" shows
        // "Paid".
        Chip(fulfilmentLabel.ifBlank { payLabel }, ChipVariant.Green)
    }
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.order_payment) + ": " + payLabel, color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
    // Without "totalPkr", 12345 paisa shows as 123.45.
    Text(
        stringResource(R.string.order_total) + ": " +
            formatPkr(o.optDouble("totalPkr", o.optInt("totalPaisa") / 100.0)) +
            " · " + stringResource(R.string.order_items_count, itemCount),
        color = SehatColors.ink,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Tapping an open card sets `expandedId` to null to collapse it. Tapping a closed card stores
    // this id.
    LinkTextButton(
        (stringResource(R.string.order_timeline) + if (open) " ▲" else " ▼"),
        onClick = { expandedId.value = if (open) null else id },
    )
    if (open) {
        // A missing or non-array "timeline" becomes an empty JSONArray, so the timeline still
        // renders, just with no entries.
        OrderStatusTimeline(o.optJSONArray("timeline") ?: JSONArray(), ur)
    }
}
