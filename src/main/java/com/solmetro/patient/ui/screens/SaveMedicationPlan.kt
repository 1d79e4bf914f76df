/*
 * Saves a medication plan through SehatApi and reports the outcome through Compose state holders
 * owned by the calling screen. busyId marks the save as running, and the error or success text is
 * written to msg. Because every input is a MutableState, the caller's UI recomposes as each value
 * changes.
 */
package com.solmetro.patient.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi

import org.json.JSONArray
import org.json.JSONObject

// Creates a new plan or updates the one being edited, then resets the form and reloads the data.
internal suspend fun saveMedicationPlan(
    api: SehatApi, uid: String, context: Context,
    busyId: MutableState<String?>,
    editingPlanId: MutableState<String?>,
    newName: MutableState<String>,
    newDose: MutableState<String>,
    scheduleTimes: MutableState<List<String>>,
    showPlanSheet: MutableState<Boolean>,
    plans: MutableState<JSONArray>,
    events: MutableState<JSONArray>,
    adherence: MutableState<JSONObject?>,
    msg: MutableState<String?>,
) {
    // "plan" stays in busyId for the whole call, and the finally block clears it whether the save
    // succeeds or fails.
    busyId.value = "plan"
    try {
        // A null id selects create and a non-null id selects update of that plan. Name and dose
        // are trimmed, so "  Aspirin " is sent as "Aspirin".
        val editId = editingPlanId.value
        if (editId == null) {
            api.createMedPlan(
                uid,
                newName.value.trim(),
                newDose.value.trim(),
                scheduleTimes.value,
            )
        } else {
            api.updateMedPlan(
                uid, editId,
                newName.value.trim(),
                newDose.value.trim(),
                scheduleTimes.value,
            )
        }
        // These steps run only after the API call returns without throwing, so a failed save
        // leaves the form state as it was.
        clearEditForm(editingPlanId, newName, newDose, scheduleTimes, showPlanSheet)
        reload(api, uid, context, plans, events, adherence)
        msg.value = context.getString(R.string.meds_action_ok)
    } catch (e: Exception) {
        // Any exception, including one from reload after a successful save, replaces the message;
        // a null exception message leaves msg null.
        msg.value = e.message
    } finally {
        busyId.value = null
    }
}
