/*
 * Draws one medication dose as a card with a green accent bar, the drug name, a prescribed-time
 * chip, the dose text, snooze details and three actions. Done, Skip and Snooze each call doAction
 * with the same shared state holders, the row's id and an action string ("take", "skip" or
 * "snooze"). busyIdState is read to disable this row's controls while it holds this row's id.
 * Snooze is also blocked once the count reaches three.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import com.solmetro.patient.ui.theme.ChipShape
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds everything one row needs. The MutableState holders come from the caller and are handed
 * unchanged to doAction, so any row or screen reading the same holders sees the same values.
 */
internal class MedicationRowContent(
    private val dose: String,
    private val entry: JSONObject,
    private val snoozes: Int,
    private val id: String,
    private val scope: CoroutineScope,
    private val api: SehatApi,
    private val uid: String,
    private val context: Context,
    private val name: String,
    private val busyIdState: MutableState<String?>,
    private val plansState: MutableState<JSONArray>,
    private val eventsState: MutableState<JSONArray>,
    private val adherenceState: MutableState<JSONObject?>,
    private val msgState: MutableState<String?>,
) {
    /**
     * As an operator, an instance renders with a plain call such as row().
     */
    @Composable
    operator fun invoke() {
        // Top alignment pins the bar to the card's top edge. Its min height of 120dp keeps it at
        // least that tall even when the column is shorter.
        Row(verticalAlignment = Alignment.Top) {
            // Green accent bar
            Box(
              modifier = Modifier
                .width(5.dp)
                .heightIn(min = 120.dp)
                .background(SehatColors.green),
            )
            // weight(1f) gives the column all the width left after the 5dp bar.
            Column(
              modifier = Modifier.padding(14.dp).weight(1f),
            ) {
                Row(
                  modifier = Modifier.fillMaxWidth(),
                  verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the name take the free width and pushes the chip to the
                    // right end of the row.
                    Text(
                      name,
                      color = SehatColors.ink,
                      fontWeight = FontWeight.Bold,
                      modifier = Modifier.weight(1f),
                    )
                    // The text from prescribedLabel(entry) is inserted into the meds_prescribed_at
                    // format string.
                    Chip(
                      label = stringResource(R.string.meds_prescribed_at, prescribedLabel(entry)),
                      variant = ChipVariant.Amber,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // An empty or whitespace-only dose hides this line entirely.
                if (dose.isNotBlank()) {
                    Text(dose, style = MaterialTheme.typography.bodySmall, color = SehatColors.mute)
                }
                // Shown when status is exactly "SNOOZED" (case-sensitive) or the count is
                // positive. optString gives "" for a missing key, so a missing status alone never
                // matches. The time shown comes from scheduledAt.
                if (entry.optString("status") == "SNOOZED" || snoozes > 0) {
                    Text(
                      stringResource(R.string.meds_snooze_until, formatWhen(entry.optString("scheduledAt"))),
                      style = MaterialTheme.typography.bodySmall,
                      color = SehatColors.mute,
                    )
                }
                // Shown only for a positive count, for example snoozes = 2 fills the count into
                // meds_snooze_count.
                if (snoozes > 0) {
                    Text(
                      stringResource(R.string.meds_snooze_count, snoozes),
                      style = MaterialTheme.typography.bodySmall,
                      color = SehatColors.mute,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(
                  modifier = Modifier.fillMaxWidth(),
                  horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.Top,
                ) {
                    // The action is disabled only while busyIdState equals this row's id, so other
                    // rows stay tappable while this one is busy.
                    Button(
                      onClick = { doAction(scope, api, uid, context, busyIdState, plansState, eventsState, adherenceState, msgState, id, "take") },
                      enabled = busyIdState.value != id,
                      modifier = Modifier.weight(1f).height(44.dp),
                      shape = ButtonShape,
                      contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                      colors = ButtonDefaults.buttonColors(
                        containerColor = SehatColors.green,
                        contentColor = SehatColors.onPrimary,
                      ),
                    ) { Text(stringResource(R.string.action_done), fontWeight = FontWeight.ExtraBold) }
                    // Skip follows the same busy rule as Done and is styled with a red outline.
                    OutlinedButton(
                      onClick = { doAction(scope, api, uid, context, busyIdState, plansState, eventsState, adherenceState, msgState, id, "skip") },
                      enabled = busyIdState.value != id,
                      modifier = Modifier.weight(1f).height(44.dp),
                      shape = ButtonShape,
                      contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                      colors = ButtonDefaults.outlinedButtonColors(contentColor = SehatColors.red),
                      border = BorderStroke(1.5.dp, SehatColors.red),
                    ) { Text(stringResource(R.string.action_skip), fontWeight = FontWeight.ExtraBold) }
                }
                Spacer(Modifier.height(8.dp))
                // Both conditions must hold. For example, snoozes = 2 and not busy gives true, but
                // snoozes = 3 gives false whatever the busy state.
                val canSnooze = busyIdState.value != id && snoozes < 3
                // The click handler checks canSnooze again as well as passing it to enabled. When
                // the flag is false, the chip uses the line colour instead of greenLight.
                Surface(
                  onClick = {
                    if (canSnooze) doAction(scope, api, uid, context, busyIdState, plansState, eventsState, adherenceState, msgState, id, "snooze")
                  },
                  enabled = canSnooze,
                  shape = ChipShape,
                  color = if (canSnooze) SehatColors.greenLight else SehatColors.line,
                  modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    // The label colour follows the same flag, switching to mute while snoozing is
                    // blocked.
                    Text(
                      stringResource(R.string.meds_snooze_30),
                      color = if (canSnooze) SehatColors.greenDark else SehatColors.mute,
                      fontWeight = FontWeight.ExtraBold,
                      modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}
