package com.solmetro.patient.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Stops the running voice recording and sends it to the current thread.
internal fun stopAndSendAudio(
    scope: CoroutineScope, bundle: MutableState<JSONObject?>, recorder: MutableState<MediaRecorder?>,
    recording: MutableState<Boolean>, audio: MutableState<File?>, recordingStartedAt: MutableLongState,
    api: SehatApi, uid: String, busy: MutableState<Boolean>,
    staffId: String, context: Context, error: MutableState<String?>
) {
    val tid = threadId(bundle)
    if (tid == null) {
        cancelAudioCapture(recorder, recording, audio, recordingStartedAt)
        return
    }
    // A start time of 0 means no recording is running, so the clip counts as too short.
    val heldMs = if (recordingStartedAt.longValue > 0L) SystemClock.elapsedRealtime() - recordingStartedAt.longValue else 0L
    // Too short to be a real message; discard it.
    if (heldMs < 600L) {
        cancelAudioCapture(recorder, recording, audio, recordingStartedAt)
        return
    }
    scope.launch {
        busy.value = true
        try {
            // stop() may throw when little or no audio was captured; swallowing it still lets
            // release() free the recorder.
            try { recorder.value?.stop() } catch (_: Exception) {}
            recorder.value?.release()
            recorder.value = null
            recording.value = false
            val f = audio.value
            audio.value = null
            // With the start time reset to 0, a repeated call computes heldMs as 0 and cancels
            // instead of sending again.
            recordingStartedAt.longValue = 0L
            // Files under 32 bytes are treated as empty and deleted unsent.
            if (f == null || !f.exists() || f.length() < 32) {
                f?.delete()
                return@launch
            }
            val bytes = f.readBytes()
            f.delete()
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            api.chatSendAudio(uid, tid, b64, "audio/mp4")
            reload(scope, api, uid, staffId, bundle, context, error)
        } catch (e: Exception) {
            error.value = e.message
            recording.value = false
        } finally {
            busy.value = false
        }
    }
}
