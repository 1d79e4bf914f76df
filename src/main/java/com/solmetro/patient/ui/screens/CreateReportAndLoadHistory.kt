/*
 * Creates a report with the chosen type and format, then reloads the history and shows the success
 * text, or the exception message on failure.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi

import org.json.JSONArray

private suspend fun createReportAndLoadHistory(
    api: SehatApi,
    uid: String,
    language: String,
    createdOk: String,
    reportType: MutableState<String>,
    format: MutableState<String>,
    msg: MutableState<String?>,
    history: MutableState<JSONArray?>,
    busy: MutableState<Boolean>,
) {
    try {
        api.createReport(uid, language, reportType.value, format.value)
        msg.value = createdOk
        history.value = api.listReports(uid)
    } catch (e: Exception) {
        msg.value = e.message
    } finally {
        // This runs on failure too, so busy is cleared either way.
        busy.value = false
    }
}
