/*
 * Cancels a meeting with the reason RESCHEDULE, then opens the propose form with a fresh
 * selection. Whether the cancel succeeds or throws, the counter parent is cleared, the picked
 * minutes are emptied and the form is shown, so the user can propose a new time either way; busy
 * is cleared in finally.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MeetingAlarms
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun scheduleChatReschedule(
    tid: String?,
    mid: String,
    api: SehatApi,
    uid: String,
    context: Context,
    pickedMin: SnapshotStateList<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    staffId: String,
    bundle: MutableState<JSONObject?>,
    error: MutableState<String?>,
    counterParentId: MutableState<String?>,
    showPropose: MutableState<Boolean>,
) {
    busy.value = true

    try {
        // The current meeting is only cancelled when both thread and meeting are known
        if (!tid.isNullOrBlank() && mid.isNotBlank()) {
            api.chatCancelMeeting(uid, tid, mid, "RESCHEDULE")

            // An empty array is passed, so no meetings are handed to the alarm sync at this point,
            // before reload fetches fresh data.
            MeetingAlarms.syncFromMeetings(context, JSONArray())
            reload(scope, api, uid, staffId, bundle, context, error)
        }

        counterParentId.value = null
        pickedMin.clear()
        showPropose.value = true
    } catch (e: Exception) {
        error.value = e.message
        counterParentId.value = null
        pickedMin.clear()
        showPropose.value = true
    } finally {
        busy.value = false
    }

}
