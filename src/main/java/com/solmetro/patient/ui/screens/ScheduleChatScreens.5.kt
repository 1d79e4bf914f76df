package com.solmetro.patient.ui.screens

import android.media.MediaRecorder
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MeetingAlarms
import kotlinx.coroutines.launch
import org.json.JSONObject

// Starts recording a voice message into the cache dir; returns true if recording is (already) running.
internal fun startAudioCapture(
    context: android.content.Context,
    recording: MutableState<Boolean>,
    recorder: MutableState<android.media.MediaRecorder?>,
    audioFile: MutableState<java.io.File?>,
    recordStartedAt: MutableLongState,
    error: MutableState<String?>,
): Boolean {
    if (recording.value) return true
    return try {
        val f = java.io.File(context.cacheDir, "chat_audio_${System.currentTimeMillis()}.m4a")
        // The Context constructor exists from API 31; older devices need the deprecated one.
        val mr = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }.apply {
            // MediaRecorder rejects calls out of order: source before format, format before
            // encoder and output file, and prepare before start.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(f.absolutePath)
            prepare()
            start()
        }
        // State is set only after start succeeds, so a failed start never leaves recording true.
        recorder.value = mr
        audioFile.value = f
        // elapsedRealtime keeps counting if the wall clock changes.
        recordStartedAt.value = SystemClock.elapsedRealtime()
        recording.value = true
        true
    } catch (e: Exception) {
        error.value = e.message ?: "Could not start recording"
        recording.value = false
        false
    }
}

internal fun cancelAudioCapture(
    recorder: MutableState<android.media.MediaRecorder?>,
    recording: MutableState<Boolean>,
    audioFile: MutableState<java.io.File?>,
    recordStartedAt: MutableLongState,
) {
    // stop throws when nothing was captured yet, so each step has its own try and release still
    // runs.
    try {
        recorder.value?.stop()
    } catch (_: Exception) {
    }
    try {
        recorder.value?.release()
    } catch (_: Exception) {
    }
    recorder.value = null
    recording.value = false
    audioFile.value?.delete()
    audioFile.value = null
    recordStartedAt.value = 0L
}

internal fun armMeetingAlarms(context: android.content.Context, b: JSONObject?) {
    // A missing thread or meetings list still syncs alarms, with an empty array.
    val meetings = b?.optJSONObject("thread")?.optJSONArray("meetings") ?: org.json.JSONArray()
    MeetingAlarms.syncFromMeetings(context, meetings)
}

internal fun reload(
    scope: kotlinx.coroutines.CoroutineScope,
    api: SehatApi,
    uid: String,
    staffId: String,
    bundle: MutableState<JSONObject?>,
    context: android.content.Context,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            val b = api.openChat(uid, staffId)
            bundle.value = b
            armMeetingAlarms(context, b)
            error.value = null
        } catch (e: Exception) {
            // A failed load keeps the previous bundle.
            error.value = e.message
        }
    }
}

// Null when the thread id is missing or blank.
internal fun threadId(bundle: MutableState<JSONObject?>): String? =
    bundle.value?.optJSONObject("thread")?.optString("id")?.takeIf { it.isNotBlank() }
