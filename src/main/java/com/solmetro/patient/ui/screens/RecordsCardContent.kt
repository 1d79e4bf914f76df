/*
 * Renders one vital record as a horizontal card row: a 44 dp icon bubble on the left, then a
 * column holding a green chip, the value and unit side by side, and the formatted measurement
 * date. The caller passes in the text, and only the date is read from the JSON record.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.ui.components.BubbleVariant
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.components.IconBubble
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────
// Card layout for a single vital record — icon + chip + value + unit,
// followed by the measurement date.
// ─────────────────────────────────────────────────────────────────────────

@Composable
internal fun RecordsCardContent(
    type: String, isBp: Boolean, chipLabel: String,
    r: JSONObject, valueText: String, unitHint: String,
) {
    // Only the exact strings "BP" and "GLUCOSE" get their own icons. Any other type, including an
    // unknown one, falls back to the filled heart.
    val icon = when (type) {
        "BP" -> Icons.Outlined.MonitorHeart
        "GLUCOSE" -> Icons.Outlined.WaterDrop
        else -> Icons.Filled.Favorite
    }
    // The bubble colour depends on isBp alone, not on type. So type "GLUCOSE" with isBp true shows
    // a water-drop icon on red.
    val variant = if (isBp) BubbleVariant.Red else BubbleVariant.Green
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBubble(
            icon = icon,
            variant = variant,
            size = 44.dp, iconSize = 22.dp,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.width(12.dp))
        // The weight makes this column fill whatever width is left after the 44 dp bubble and 12
        // dp spacer.
        Column(Modifier.weight(1f)) {
            // The chip stays green even when the bubble is red.
            Chip(chipLabel, ChipVariant.Green)
            Spacer(Modifier.height(4.dp))
            // Bottom alignment lines the smaller unit label up with the bottom edge of the larger
            // value text.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    valueText,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    unitHint,
                    style = MaterialTheme.typography.labelMedium,
                    color = SehatColors.mute,
                )
            }
            // org.json's getString throws if "measuredAt" is absent, so every record passed here
            // must carry that key.
            Text(
                formatDisplayDate(r.getString("measuredAt")),
                style = MaterialTheme.typography.bodySmall,
                color = SehatColors.mute,
            )
        }
    }
}
