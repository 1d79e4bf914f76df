/*
 * Shows a given time string as a semibold green label with 10 by 4 dp padding. Unlike the snooze
 * label, its colour is fixed.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solmetro.patient.ui.theme.SehatColors

@Composable
private fun TimeLabel(timeStr: String) {
    // The string is drawn exactly as passed, so any formatting must happen before the call.
    Text(
        timeStr,
        style = MaterialTheme.typography.labelMedium,
        color = SehatColors.green,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
