package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MeetingAlarms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

// Reloads the chat threads and re-syncs the alarms for their upcoming meetings.
internal fun reloadList(scope: CoroutineScope, api: SehatApi, uid: String, context: Context, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
    scope.launch {
        try {
            rows.value = api.chatThreads(uid)
            val meetings = JSONArray()
            val list = rows.value
            if (list != null) {
                for (i in 0 until list.length()) {
                    val m = list.getJSONObject(i).optJSONObject("upcomingMeeting")
                    if (m != null) meetings.put(m)
                }
            }
            // Runs even when no thread has a meeting, passing an empty array.
            MeetingAlarms.syncFromMeetings(context, meetings)
            // Cleared only once both the fetch and the alarm sync have succeeded.
            error.value = null
        } catch (e: Exception) {
            // If the fetch throws, rows keep their previous value.
            error.value = e.message
        }
    }
}
