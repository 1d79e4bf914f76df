/*
 * Deletes one med plan through the API, then refreshes the plan, event and adherence state. busyId
 * holds the plan id for the whole call and is cleared whatever the outcome.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import org.json.JSONArray
import org.json.JSONObject

/** Removes a med plan, reloads the data and reports the outcome in [msg]. */
suspend fun removeMedPlanAndReload(
    planId: String?,
    api: SehatApi,
    uid: String,
    context: Context,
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
    busyId.value = planId
    try {
        // A null planId throws here; the catch then reports that exception's message and the API
        // is never called.
        api.removeMedPlan(uid, planId!!)
        if (editingPlanId.value == planId) {
            clearEditForm(editingPlanId, newName, newDose, scheduleTimes, showPlanSheet)
        }
        // Reload runs only after removal succeeds, so a failure in either step skips the success
        // message.
        reload(api, uid, context, plans, events, adherence)
        msg.value = context.getString(R.string.meds_action_ok)
    } catch (e: Exception) {
        msg.value = e.message
    } finally {
        busyId.value = null
    }
}
