package com.solmetro.patient.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MeetingAlarms

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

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
    // Cleared in finally, even when the call below fails.
    busyId.value = mid
    try {
        // A null threadId or mid throws here, so the alarm sync and reload are skipped.
        api.chatCancelMeeting(uid, threadId!!, mid!!, "CANCEL")
        MeetingAlarms.syncFromMeetings(context, JSONArray())
        reloadList(scope, api, uid, context, rows, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busyId.value = null
    }
}
