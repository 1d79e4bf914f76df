/*
 * Lays out the body of one order card from the raw order JSON plus labels the caller has already
 * prepared: a header with a shortened id, creation text and a status chip, then payment, total and
 * item count. A link toggles the shared expandedId state, and the status timeline is drawn only
 * while open is true.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
private fun ColumnScope.OrderCardContent(
  o: JSONObject,
  id: String,
  payLabel: String,
  fulfilmentLabel: String,
  createdLabel: String,
  itemCount: Int,
  open: Boolean,
  ur: Boolean,
  expandedId: androidx.compose.runtime.MutableState<String?>,
) {
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
    // Weight 1f gives this column all the width left over, so the chip keeps its own size at the
    // right edge.
    Column(modifier = Modifier.weight(1f)) {
      // Only the first eight characters are shown and the ellipsis is always added, so
      // "a1b2c3d4e5" shows as "a1b2c3d4…" and a shorter id still gets one.
      Text(
        stringResource(R.string.order_id) + " " + id.take(8) + "…",
        fontWeight = FontWeight.Bold,
        color = SehatColors.ink,
      )
      // A blank creation label drops the line instead of leaving an empty gap.
      if (createdLabel.isNotBlank()) {
        Text(createdLabel, color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
      }
    }
    // With a blank fulfilment label the chip falls back to the payment label.
    Chip(fulfilmentLabel.ifBlank { payLabel }, ChipVariant.Green)
  }
  Spacer(Modifier.height(8.dp))
  Text(
    stringResource(R.string.order_payment) + ": " + payLabel,
    color = SehatColors.mute,
    style = MaterialTheme.typography.bodySmall,
  )
  // "totalPaisa" is only used when "totalPkr" is absent, e.g. 12345 paisa shows as 123.45.
  Text(
    stringResource(R.string.order_total) + ": " +
      formatPkr(o.optDouble("totalPkr", o.optInt("totalPaisa") / 100.0)) +
      " · " +
      stringResource(R.string.order_items_count, itemCount),
    color = SehatColors.ink,
    fontWeight = FontWeight.SemiBold,
    style = MaterialTheme.typography.bodyMedium,
  )
  LinkTextButton(
    if (open) stringResource(R.string.order_timeline) + " ▲"
    else stringResource(R.string.order_timeline) + " ▼",
    // Tapping an open order collapses it; otherwise this order becomes the expanded one.
    onClick = { expandedId.value = if (open) null else id },
  )
  if (open) {
    // An order without a timeline array draws an empty timeline instead of failing.
    OrderStatusTimeline(o.optJSONArray("timeline") ?: JSONArray(), ur)
  }
}
