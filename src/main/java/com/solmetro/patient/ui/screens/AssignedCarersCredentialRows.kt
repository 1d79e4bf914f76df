/*
 * Renders a vertical list of credential label/value pairs. The class holds the pairs and, when
 * invoked as a composable, emits one row per pair in list order. Each row resolves its label from
 * a string resource id and shows the value in the space beside it.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solmetro.patient.ui.theme.SehatColors

/**
 * Each Pair holds a string resource id first and the displayed value second; an empty list yields
 * an empty padded Column.
 */
internal class AssignedCarersCredentialRows(
    private val credentialRows: List<Pair<Int, String>>) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows appear in list order, 8dp apart, and duplicate pairs are shown as separate
            // rows.
            credentialRows.forEach { (labelRes, value) -> AssignedCarersCredentialRowContent(labelRes, value) }
        }
    }
}

/** One credential row: the label from [labelRes] and its value beside it. */
@Composable
internal fun AssignedCarersCredentialRowContent(labelRes: Int, value: String) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The fixed 92dp width makes every value start at the same horizontal
                    // position; a longer label wraps within it.
                    Text(
                        text = stringResource(labelRes),
                        modifier = Modifier.width(92.dp),
                        color = SehatColors.mute,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // weight(1f) comes from the enclosing Row's scope and gives the value all the
                    // width left after the label.
                    Text(
                        text = value,
                        modifier = Modifier.weight(1f),
                        color = SehatColors.ink,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
}
