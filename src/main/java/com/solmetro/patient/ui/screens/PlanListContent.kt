/*
 * Draws one row per medication plan in a JSON array, and is meant to be passed as the content of a
 * Column because the class itself is a composable ColumnScope function. Each row reads the plan's
 * id, name, dose and schedule times with org.json opt getters, so missing fields show as empty
 * text instead of failing. Edit copies the plan into the shared form states and opens the plan
 * sheet. Remove hands every state holder to removeMedPlanAndReload in a coroutine. Both buttons
 * read busyId and stay disabled while it is non-null, so no row can be edited or removed while
 * that value is set.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.formatHhmm12
import com.solmetro.patient.ui.components.IconBubble
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ChipShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rows of medication plans: name, schedule chip and dose, with buttons to
 * edit or remove each plan.
 */
internal class PlanListContent(
    private val planList: JSONArray,
    private val coroutineScope: CoroutineScope,
    private val api: SehatApi,
    private val uid: String,
    private val context: Context,
    private val editingPlanId: MutableState<String?>,
    private val newName: MutableState<String>,
    private val newDose: MutableState<String>,
    private val scheduleTimes: MutableState<List<String>>,
    private val showPlanSheet: MutableState<Boolean>,
    private val busyId: MutableState<String?>,
    private val plans: MutableState<JSONArray>,
    private val events: MutableState<JSONArray>,
    private val adherence: MutableState<JSONObject?>,
    private val msg: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    /**
     * Composes the rows in array order; an empty planList emits nothing, which leaves the caller's
     * Column empty.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        for (i in 0 until planList.length()) {
            // getJSONObject throws JSONException if an element is not an object, unlike the opt
            // getters used for the fields below.
            val p = planList.getJSONObject(i)
            val planId = p.optString("id")
            // optJSONArray gives null when scheduleTimes is missing or is not an array, so both
            // the label and the Edit handler check for null.
            val times = p.optJSONArray("scheduleTimes")
            // Joins the formatted times with commas, so two entries give "A, B", where A and B are
            // formatHhmm12 results; a null or empty array yields an empty string.
            val timeStr = buildString {
                if (times != null) {
                    for (k in 0 until times.length()) {
                        if (k > 0) append(", ")
                        append(formatHhmm12(times.optString(k)))
                    }
                }
            }
            // Dividers go only between rows, so the first row has none above it.
            if (i > 0) HorizontalDivider(
                Modifier.padding(vertical = 10.dp),
                color = SehatColors.line
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBubble(
                    size = 36.dp,
                    iconSize = 18.dp,
                    shape = RoundedCornerShape(10.dp),
                    icon = Icons.Outlined.Medication
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column all the width left after the icon and the
                // buttons, which keeps the buttons at the row's end.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            p.optString("medicineName"),
                            fontWeight = FontWeight.Bold,
                            color = SehatColors.ink,
                            modifier = Modifier.weight(1f)
                        )
                        // The chip is skipped when timeStr is blank, which covers a plan with no
                        // schedule array or an empty one.
                        if (timeStr.isNotBlank()) {
                            Surface(shape = ChipShape, color = SehatColors.greenLight) {
                                Text(
                                    timeStr,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = SehatColors.greenDark,
                                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                                )
                            }
                        }
                    }
                    Text(
                        p.optString("doseText"),
                        style = MaterialTheme.typography.bodySmall,
                        color = SehatColors.mute
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(
                        contentPadding = PaddingValues(6.dp, 0.dp),
                        onClick = remember(planId, p, times) {
                            {
                                editingPlanId.value = planId
                                newName.value = p.optString("medicineName")
                                newDose.value = p.optString("doseText")
                                // Only strings of exactly two digits, a colon and two digits are
                                // kept: "09:00" passes, while "9:00" or "09:00:00" is dropped.
                                val list = mutableListOf<String>()
                                if (times != null) {
                                    for (k in 0 until times.length()) {
                                        val t = times.optString(k)
                                        if (t.matches(Regex("\\d{2}:\\d{2}"))) list.add(
                                            t
                                        )
                                    }
                                }
                                // If nothing passes the filter, the form starts with a single
                                // 09:00 slot instead of an empty list.
                                scheduleTimes.value = list.ifEmpty { listOf("09:00") }
                                // Shows the sheet after the form fields are written; this handler
                                // makes no network call itself.
                                showPlanSheet.value = true
                            }
                        },
                        enabled = busyId.value == null,
                        content = { Text("Edit") }
                    )
                    // Removal starts straight from the click with no confirmation step. Because
                    // busyId is read during composition, this button and every Edit button are
                    // disabled for as long as busyId holds a value.
                    TextButton(
                        contentPadding = PaddingValues(6.dp, 0.dp),
                        onClick = remember(coroutineScope, planId, api, uid, context) {
                            {
                                // Removal runs in a coroutine so the click returns at once. It
                                // receives every state holder, letting removeMedPlanAndReload update busyId,
                                // the form and the loaded lists.
                                coroutineScope.launch {
                                    removeMedPlanAndReload(
                                        planId,
                                        api,
                                        uid,
                                        context,
                                        busyId,
                                        editingPlanId,
                                        newName,
                                        newDose,
                                        scheduleTimes,
                                        showPlanSheet,
                                        plans,
                                        events,
                                        adherence,
                                        msg
                                    )
                                }
                            }
                        },
                        enabled = busyId.value == null,
                        content = { Text("Remove") }
                    )
                }
            }
        }
    }
}
