/*
 * Shows the localized snooze label in semibold medium type: green when snoozing is enabled, the
 * muted colour otherwise. Being private, it can only be used from this file.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solmetro.patient.R
import com.solmetro.patient.ui.theme.SehatColors

@Composable
private fun SnoozeLabel(snoozeEnabled: Boolean) {
    // The padding is part of the Text's own modifier, so it enlarges the label's bounds rather
    // than spacing it from its neighbours.
    Text(
        stringResource(R.string.snooze),
        style = MaterialTheme.typography.labelMedium,
        color = if (snoozeEnabled) SehatColors.green else SehatColors.mute,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
