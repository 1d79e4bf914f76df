/*
 * Asks the API to cancel a meeting with the action "RESCHEDULE", syncs alarms against an empty
 * array, then calls onOpen(sid, true).
 */
package com.solmetro.patient.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MeetingAlarms

import org.json.JSONArray

internal suspend fun rescheduleMeeting(
    api: SehatApi,
    uid: String,
    threadId: String?,
    mid: String?,
    context: Context,
    onOpen: (String, Boolean) -> Unit,
    sid: String?,
    busyId: MutableState<String?>,
    error: MutableState<String?>,
) {
    busyId.value = mid
    try {
        api.chatCancelMeeting(uid, threadId!!, mid!!, "RESCHEDULE")
        MeetingAlarms.syncFromMeetings(context, JSONArray())
        // A null sid throws here after the cancel has already gone through, and its message ends
        // up in error.
        onOpen(sid!!, true)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busyId.value = null
    }
}
