/*
 * Grants a carer medication consent, then refreshes the carer list, reporting through MutableState
 * holders owned by the calling screen. grantCarerConsent marks the carer busy, sends the consent,
 * sets the success text and starts a reload on the given scope, and it clears the busy id whatever
 * happens. Each of the three small setters writes a single state value.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/** Lets the carer of [assignmentId] manage the patient's medicines; the twin of revokeCarerConsent. */
suspend fun grantCarerConsent(
    assignmentId: String?,
    api: SehatApi,
    uid: String,
    context: Context,
    busyCarerId: MutableState<String?>,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    rows: MutableState<JSONArray?>,
    error: MutableState<String?>) {
    setBusyId(busyCarerId, assignmentId)
    try {
        api.setCarerMedConsent(uid, assignmentId!!, true)
        setMsg(msg, context.getString(R.string.carer_med_consent_ok))
        // The reload runs as a separate coroutine, so the finally below clears the busy id before
        // the new rows arrive.
        reloadAssignedCarers(scope, api, uid, rows, error)
    } catch (e: Exception) {
        // Any failure ends here with the exception message, including a null assignmentId reaching
        // the !! above. The success text is set only after the server call returns.
        setError(error, e.message)
    } finally {
        setBusyId(busyCarerId, null)
    }
}

/** Reloads the assigned carers into [rows] on [scope]; a failure goes to [error]. */
fun reloadAssignedCarers(
    scope: CoroutineScope,
    api: SehatApi,
    uid: String,
    rows: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            rows.value = api.assignedCarers(uid)
        } catch (e: Exception) {
            setError(error, e.message)
        }
    }
}

fun setBusyId(busyId: MutableState<String?>, id: String?) { busyId.value = id }

fun setMsg(msg: MutableState<String?>, text: String?) { msg.value = text }

fun setError(error: MutableState<String?>, text: String?) { error.value = text }
