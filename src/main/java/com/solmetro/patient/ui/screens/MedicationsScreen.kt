/*
 * Shows the patient's medication day. On entry it flushes queued dose actions, then loads plans,
 * today's dose events and adherence through reload, which also re-arms the local dose alarms.
 * Events are split into due and finished lists by status, and a status queued locally in
 * PendingMedActions wins over the server's, so an action taken offline shows at once. The screen's
 * remembered states are passed down to the row, plan list and form helpers, which write to them
 * directly. doAction ends in reload, so all lists refresh together, and busyId, set while doAction
 * runs, disables the plan save button.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MedDoseAlarms
import com.solmetro.patient.push.PendingMedActions
import com.solmetro.patient.push.formatHhmm12
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.CardShape
import com.solmetro.patient.ui.theme.SehatColors
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Today's doses (take, skip, snooze), the 30-day adherence, the medicine plans and the plan form.
 */
@Composable
fun MedicationsScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plans and events start as empty arrays, so until reload fills them the screen shows the
    // no-events message rather than a spinner.
    val plans = remember { mutableStateOf(JSONArray()) }
    val events = remember { mutableStateOf(JSONArray()) }
    // Stays null until loaded, and the adherence card is drawn only once it is set.
    val adherence = remember { mutableStateOf<JSONObject?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Id of the event whose request is in flight; while it is non-null the plan save button is
    // disabled.
    val busyId = remember { mutableStateOf<String?>(null) }
    // Null means the form adds a new plan. A plan id switches the form title and the save button
    // text to edit mode.
    val editingPlanId = remember { mutableStateOf<String?>(null) }
    val newName = remember { mutableStateOf("") }
    val newDose = remember { mutableStateOf("") }
    // The form's alarm times as typed text, one field per entry. The list starts with one 09:00
    // slot, the same default clearEditForm restores.
    val scheduleTimes = remember { mutableStateOf(listOf("09:00")) }
    val showPlanSheet = remember { mutableStateOf(false) }

    // Runs again only when uid changes. The flush happens before the reload inside the same
    // coroutine.
    LaunchedEffect(uid) {
        flushMedActions(ctx)
        try {
            reload(api, uid, ctx, plans, events, adherence)
        } catch (e: Exception) {
            // Any failure shows its message. States that reload wrote before the failing call keep
            // their new values.
            msg.value = e.message
        }
    }

    ScreenScaffold(stringResource(R.string.medications), onBack) {
        msg.value?.let { Text(it, color = SehatColors.mute, style = MaterialTheme.typography.bodySmall) }

        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.meds_due_today), fontWeight = FontWeight.Bold, color = SehatColors.ink)
        val all = events.value
        val due = mutableListOf<JSONObject>()
        val done = mutableListOf<JSONObject>()
        for (i in 0 until all.length()) {
            val e = all.getJSONObject(i)
            // A locally queued status wins. For example, an event the server still has as
            // SCHEDULED but queued offline as TAKEN goes to the done list.
            val st = PendingMedActions.localStatus(ctx, e.optString("id")) ?: e.optString("status")
            // Only SCHEDULED and SNOOZED count as due. Any other status, including an empty or
            // unknown one, goes to done.
            if (st == "SCHEDULED" || st == "SNOOZED") due.add(e) else done.add(e)
        }
        // "No events at all" and "nothing left due" get different messages. When due is non-empty,
        // no message shows here.
        if (all.length() == 0) {
            Text(stringResource(R.string.meds_no_events), color = SehatColors.mute)
        } else if (due.isEmpty()) {
            Text(stringResource(R.string.meds_no_due), color = SehatColors.mute)
        }
        for (e in due) {
            // A missing plan object becomes an empty one, so the name and dose show as empty
            // strings.
            val plan = e.optJSONObject("plan") ?: JSONObject()
            Spacer(Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = CardShape,
                colors = CardDefaults.cardColors(containerColor = SehatColors.card),
                border = BorderStroke(1.dp, SehatColors.line),
            ) {
                // MedicationRowContent returns a lambda, which the trailing () invokes inside the
                // card. The scope and shared states are handed on so an action from the row can
                // reload the whole screen.
                MedicationRowContent(
                    plan.optString("doseText"), e, e.optInt("snoozeCount"), e.optString("id"), scope, api, uid, ctx,
                    plan.optString("medicineName"), busyId, plans, events, adherence, msg,
                )()
            }
        }
        if (done.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.meds_done_today), fontWeight = FontWeight.Bold, color = SehatColors.ink)
        }
        for (e in done) {
            val plan = e.optJSONObject("plan") ?: JSONObject()
            // The status is looked up again because done keeps only the event objects. Anything
            // other than TAKEN or SKIPPED is shown as missed.
            val st = PendingMedActions.localStatus(ctx, e.optString("id")) ?: e.optString("status")
            val (label, variant) = when (st) {
                "TAKEN" -> stringResource(R.string.taken) to ChipVariant.Green
                "SKIPPED" -> stringResource(R.string.skipped) to ChipVariant.Amber
                else -> stringResource(R.string.meds_missed) to ChipVariant.Red
            }
            Spacer(Modifier.height(8.dp))
            SehatCard {
                MedicationCardContent(label, variant, plan.optString("medicineName"), plan.optString("doseText"), e)
            }
        }

        adherence.value?.let { a ->
            val taken = a.optInt("taken")
            // The low test uses only integers. Taken 7 of 9 gives 35 < 36, which is low; 8 of 10
            // gives 40 < 40, which is not low. With 0 scheduled it is never low, and optInt gives
            // 0 for missing counts.
            val scheduled = a.optInt("scheduled")
            Spacer(Modifier.height(12.dp))
            SehatCard {
                Text(stringResource(R.string.meds_adherence), fontWeight = FontWeight.Bold, color = SehatColors.ink)
                Spacer(Modifier.height(8.dp))
                // Below 80 % of the scheduled doses counts as low.
                AdherenceSummary(taken * 5 < scheduled * 4, taken, scheduled)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.meds_plans), fontWeight = FontWeight.Bold, color = SehatColors.ink)
        Spacer(Modifier.height(8.dp))
        // With no plans the list card is skipped, and the add button still shows below.
        if (plans.value.length() > 0) {
            SehatCard {
                // PlanListContent returns an extension lambda, called here with this card's scope.
                // It receives the form states alongside the list and shared states.
                PlanListContent(
                    plans.value, scope, api, uid, ctx, editingPlanId, newName, newDose, scheduleTimes,
                    showPlanSheet, busyId, plans, events, adherence, msg,
                )(this)
            }
            Spacer(Modifier.height(8.dp))
        }
        // The form replaces the add button while showPlanSheet is true. The same form serves add
        // and edit, told apart by editingPlanId.
        if (!showPlanSheet.value) {
            PrimaryButton(stringResource(R.string.meds_add_plan), onClick = { showPlanSheet.value = true })
        } else {
            SehatCard {
                val editing = editingPlanId.value != null
                Text(
                    stringResource(if (editing) R.string.meds_edit_plan else R.string.meds_add_plan),
                    fontWeight = FontWeight.Bold, color = SehatColors.ink,
                )
                OutlinedTextField(
                    newName.value, { newName.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(stringResource(R.string.meds_name)) },
                )
                OutlinedTextField(
                    newDose.value, { newDose.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(stringResource(R.string.meds_dose)) },
                )
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.meds_alarm_times), fontWeight = FontWeight.SemiBold, color = SehatColors.ink)
                Text(stringResource(R.string.meds_alarm_times_hint), style = MaterialTheme.typography.bodySmall, color = SehatColors.mute)
                scheduleTimes.value.forEachIndexed { i, t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An edit copies the list and replaces index i, so a new list instance is
                        // stored and the state change is observed.
                        OutlinedTextField(
                            t, { v -> scheduleTimes.value = scheduleTimes.value.toMutableList().also { it[i] = v } },
                            modifier = Modifier.weight(1f), singleLine = true,
                            label = { Text(stringResource(R.string.meds_change_time)) },
                        )
                        // Removing filters out index i. Removing the last time leaves the list
                        // empty.
                        TextButton(onClick = { scheduleTimes.value = scheduleTimes.value.filterIndexed { k, _ -> k != i } }) {
                            Text(stringResource(R.string.meds_remove_time), color = SehatColors.red)
                        }
                    }
                }
                // Each added row starts at 09:00 until it is edited.
                LinkTextButton(stringResource(R.string.meds_add_time)) { scheduleTimes.value = scheduleTimes.value + "09:00" }
                Spacer(Modifier.height(8.dp))
                PrimaryButton(
                    stringResource(if (editing) R.string.meds_update_plan else R.string.meds_save_plan),
                    onClick = {
                        scope.launch {
                            // Launched on the screen's remembered scope, so the save is cancelled
                            // if the screen leaves composition.
                            saveMedicationPlan(
                                api, uid, ctx, busyId, editingPlanId, newName, newDose, scheduleTimes,
                                showPlanSheet, plans, events, adherence, msg,
                            )
                        }
                    },
                    enabled = busyId.value == null,
                )
                // Drops unsaved edits and resets to the empty add form.
                LinkTextButton(stringResource(R.string.meds_cancel_edit)) {
                    clearEditForm(editingPlanId, newName, newDose, scheduleTimes, showPlanSheet)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.meds_disclaimer), style = MaterialTheme.typography.bodySmall, color = SehatColors.mute)
    }
}

/** Reloads plans, today's events and adherence, and re-arms the dose alarms from the plans. */
internal suspend fun reload(
    api: SehatApi,
    uid: String,
    context: Context,
    plans: MutableState<in JSONArray>,
    events: MutableState<in JSONArray>,
    adherence: MutableState<JSONObject?>,
) {
    // Plans are set and alarms synced from them first, then events, then adherence. A failure part
    // way leaves the earlier states updated and the later ones unchanged.
    val p = api.medPlans(uid)
    plans.value = p
    MedDoseAlarms.syncFromPlans(context, p, uid)
    val ev = api.medEvents(uid)
    events.value = ev
    MedDoseAlarms.rememberTodayEvents(context, ev)
    adherence.value = api.medAdherence(uid)
}

/** Empties the plan form and closes it. */
internal fun clearEditForm(
    editingPlanId: MutableState<String?>,
    newName: MutableState<String>,
    newDose: MutableState<String>,
    scheduleTimes: MutableState<List<String>>,
    showPlanSheet: MutableState<Boolean>,
) {
    // Restores the same defaults the screen starts with, including a single 09:00 time.
    editingPlanId.value = null
    newName.value = ""
    newDose.value = ""
    scheduleTimes.value = listOf("09:00")
    showPlanSheet.value = false
}

/**
 * Sends take, skip or snooze for one event and reloads. When the server can't be reached the
 * action is queued in [PendingMedActions] and sent later.
 */
internal fun doAction(
    scope: CoroutineScope,
    api: SehatApi,
    uid: String,
    context: Context,
    busyId: MutableState<String?>,
    plans: MutableState<JSONArray>,
    events: MutableState<JSONArray>,
    adherence: MutableState<JSONObject?>,
    msg: MutableState<String?>,
    eventId: String,
    action: String,
) {
    // Launched on the caller's scope, so the click returns at once. busyId marks this event for
    // the whole request.
    scope.launch {
        busyId.value = eventId
        try {
            api.medAction(uid, eventId, action)
            // On success everything reloads, so the event moves between lists according to its new
            // server status.
            reload(api, uid, context, plans, events, adherence)
            msg.value = context.getString(R.string.meds_action_ok)
        } catch (e: IOException) {
            // Only an IOException is treated as offline and queued. Other errors fall to the next
            // catch and are only shown.
            PendingMedActions.enqueue(context, action, eventId, null, null)
            // A fresh array redraws the list with the queued local status.
            events.value = JSONArray(events.value.toString())
            msg.value = context.getString(R.string.meds_action_queued)
        } catch (e: Exception) {
            msg.value = e.message
        } finally {
            // Cleared in finally, so the save button enables again after success, queueing or
            // error.
            busyId.value = null
        }
    }
}

/** The dose's planned time ("9:00 AM"), which a snooze does not move. */
internal fun prescribedLabel(e: JSONObject): String = formatHhmm12(e.optString("slotHhmm"))

/** An ISO instant shown as a local 12-hour time; anything unparsable is shown as is. */
internal fun formatWhen(iso: String): String =
    try {
        // Locale.US keeps the AM/PM marker in English. The zone is the device default at the time
        // of the call.
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
    } catch (_: Exception) {
        // Any text Instant.parse rejects, such as a date-time without a zone designator, is
        // returned unchanged.
        iso
    }
