package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun scheduleChatAccept(
    api: SehatApi,
    uid: String,
    tid: String,
    p: JSONObject,
    slot: String?,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    staffId: String,
    bundle: MutableState<JSONObject?>,
    context: Context,
    error: MutableState<String?>,
) {
    busy.value = true

    try {
        // Arguments are evaluated left to right, so a missing "id" or a null slot throws before
        // acceptProposal runs and is caught below.
        api.acceptProposal(uid, tid, p.getString("id"), slot!!)
        reload(scope, api, uid, staffId, bundle, context, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }

}
