/*
 * Cancels a chat meeting through the API with the action "CANCEL", syncs meeting alarms against an
 * empty array, then reloads the screen's data. Both functions set a busy state before the call and
 * clear it in finally, so it resets on success or failure. Exceptions are not rethrown; their
 * message is stored in error.
 */
package com.solmetro.patient.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MeetingAlarms

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun cancelMeeting(
    api: SehatApi,
    uid: String,
    threadId: String?,
    mid: String?,
    context: Context,
    busyId: MutableState<String?>,
    scope: CoroutineScope,
    rows: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    // Stores the id of the meeting being cancelled so the UI can mark that row; a null mid leaves
    // it null.
    busyId.value = mid
    try {
        // If threadId or mid is null, the !! throws here and the catch below reports it in error.
        api.chatCancelMeeting(uid, threadId!!, mid!!, "CANCEL")
        MeetingAlarms.syncFromMeetings(context, JSONArray())
        reloadList(scope, api, uid, context, rows, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busyId.value = null
    }
}

internal suspend fun scheduleChatCancelMeeting(
    api: SehatApi,
    uid: String,
    tid: String,
    mid: String,
    context: Context,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    staffId: String,
    bundle: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    busy.value = true

    try {
        api.chatCancelMeeting(uid, tid, mid, "CANCEL")

        MeetingAlarms.syncFromMeetings(context, JSONArray())
        // Runs only after both the cancel and the alarm sync succeed.
        reload(scope, api, uid, staffId, bundle, context, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }

}
