/*
 * Draws a dose-adherence summary: a 56 dp ring filled by the share of scheduled doses taken,
 * beside two text lines with the raw counts and a fixed "Last 30 days" caption. The low flag
 * switches both the ring and its track from the green colours to the red ones. As a ColumnScope
 * extension it can only be called inside a Column.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solmetro.patient.ui.theme.SehatColors

/**
 * A negative taken count gives a negative ratio, which the clamp turns into an empty ring.
 */
@Composable
internal fun ColumnScope.AdherenceSummary(low: Boolean, taken: Int, scheduled: Int) {
    // Centering vertically lines the ring up with the middle of the two-line text column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Zero scheduled doses give an empty ring. Clamping makes extra
        // doses a full ring, e.g. 27 / 30 gives 0.9.
        CircularProgressIndicator(
            progress = { (taken.toFloat() / scheduled.coerceAtLeast(1)).coerceIn(0f, 1f) },
            modifier = Modifier.size(56.dp),
            strokeWidth = 6.dp,
            color = if (low) SehatColors.red else SehatColors.green,
            trackColor = if (low) SehatColors.redLight else SehatColors.greenLight,
        )
        Spacer(Modifier.width(14.dp))
        Column {
            // The counts are printed unclamped, so 35 / 30 is shown even though the ring stops at
            // full.
            Text("$taken / $scheduled doses taken", fontWeight = FontWeight.SemiBold, color = SehatColors.ink)
            Text("Last 30 days adherence", style = MaterialTheme.typography.bodySmall, color = SehatColors.mute)
        }
    }
}
