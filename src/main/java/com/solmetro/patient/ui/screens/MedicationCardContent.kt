/*
 * Lays out one medication card body as a row. A weighted text column takes whatever width the
 * status chip leaves, and the chip sits at the end, both centred vertically. The column always
 * shows the name and the prescribed note, and shows the dose only when it has visible text.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.solmetro.patient.R
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONObject

/**
 * Card body for one medication entry: name, optional dose and the
 * "prescribed on …" note, with a status [Chip] on the right.
 */
@Composable
internal fun ColumnScope.MedicationCardContent(
    label: String?,
    statusVariant: ChipVariant,
    name: String,
    dose: String,
    e: JSONObject,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes this column fill the remaining space, so long names wrap instead of
        // pushing the chip out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold, color = SehatColors.ink)
            // isNotBlank treats a whitespace-only dose such as "  " as missing, so no empty grey
            // line is drawn.
            if (dose.isNotBlank()) {
                Text(
                    dose,
                    style = MaterialTheme.typography.bodySmall,
                    color = SehatColors.mute,
                )
            }
            // The text from prescribedLabel(e) fills the format argument of meds_prescribed_at.
            // This is the only use of e in the card.
            Text(
                stringResource(R.string.meds_prescribed_at, prescribedLabel(e)),
                style = MaterialTheme.typography.bodySmall,
                color = SehatColors.mute,
            )
        }
        // Callers must pass a non-null label, because the non-null assertion throws when label is
        // null.
        Chip(label!!, statusVariant)
    }
}
