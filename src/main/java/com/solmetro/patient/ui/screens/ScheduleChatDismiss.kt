/*
 * Dismisses a cancelled meeting from a chat thread, then reloads the bundle; busy stays true for
 * the whole call and is cleared in finally.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun scheduleChatDismiss(
    api: SehatApi,
    uid: String,
    tid: String,
    mid: String?,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    staffId: String,
    bundle: MutableState<JSONObject?>,
    context: Context,
    error: MutableState<String?>,
) {
    busy.value = true

    try {
        // A null mid throws here, before any request is made, and ends up in the catch.
        api.dismissCancelledMeeting(uid, tid, mid!!)
        reload(scope, api, uid, staffId, bundle, context, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }

}
