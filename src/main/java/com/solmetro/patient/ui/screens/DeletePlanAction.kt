/*
 * Deletes one medication plan in a suspend call and reports the outcome through Compose state
 * holders the caller passes in: a busy marker, the edit-form fields, the loaded lists and a
 * message. deletePlan must run from a coroutine.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Removes the plan and reloads the lists. Clears the edit form first if that plan
 * was being edited.
 */
internal class DeletePlanAction(
    private val planId: String?,
    private val api: SehatApi,
    private val uid: String,
    private val context: Context,
    private val busyId: MutableState<String?>,
    private val editingPlanId: MutableState<String?>,
    private val newName: MutableState<String>,
    private val newDose: MutableState<String>,
    private val scheduleTimes: MutableState<List<String>>,
    private val showPlanSheet: MutableState<Boolean>,
    private val plans: MutableState<JSONArray?>,
    private val events: MutableState<JSONArray?>,
    private val adherence: MutableState<JSONObject?>,
    private val msg: MutableState<String?>,
) {
    internal suspend fun deletePlan() {
        // The busy marker is set to this plan's id so the UI can tell which row is working, and
        // the finally block always clears it.
        busyId.value = planId
        try {
            api.removeMedPlan(uid, planId!!)
            // The edit form is cleared only if the deleted plan is the one open in it, so the form
            // never points at a removed plan.
            if (editingPlanId.value == planId) {
                clearEditForm(
                    editingPlanId, newName, newDose, scheduleTimes, showPlanSheet,
                )
            }
            // The lists reload only after removal succeeds. If removal throws, the lists keep
            // their old contents.
            reload(api, uid, context, plans, events, adherence)
            msg.value = context.getString(R.string.meds_action_ok)
        } catch (e: Exception) {
            // The message of any exception becomes the user message.
            msg.value = e.message
        } finally {
            busyId.value = null
        }
    }
}
