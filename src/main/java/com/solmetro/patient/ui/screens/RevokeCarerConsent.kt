/*
 * Calls api.setCarerMedConsent with false for one assignment, while busyId holds its id until
 * finally clears it. On success it sets the confirmation message and then calls
 * reloadAssignedCarers. Any exception's message goes to error.
 */
package com.solmetro.patient.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

suspend fun revokeCarerConsent(
    assignmentId: String?,
    api: SehatApi,
    uid: String,
    context: Context,
    busyId: MutableState<String?>,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    rows: MutableState<JSONArray?>,
    error: MutableState<String?>) {
    setBusyId(busyId, assignmentId)
    try {
        // A null id throws inside the try, so it is reported through error and finally still
        // clears busyId.
        api.setCarerMedConsent(uid, assignmentId!!, false)
        setMsg(msg, context.getString(R.string.carer_med_consent_ok))
        // If this call throws, the confirmation stays set and error is filled too.
        reloadAssignedCarers(scope, api, uid, rows, error)
    } catch (e: Exception) {
        setError(error, e.message)
    } finally {
        setBusyId(busyId, null)
    }
}
