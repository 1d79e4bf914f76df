/*
 * Creates a report from the current type and format states, then sets the success message and
 * reloads the history; if anything throws, that exception's message is shown instead.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi
import org.json.JSONArray

internal suspend fun createReportJob(
  api: SehatApi,
  uid: String,
  language: String,
  createdOk: String,
  reportTypeState: MutableState<String>,
  formatState: MutableState<String>,
  dayStartState: MutableState<String>,
  dayEndState: MutableState<String>,
  msgState: MutableState<String?>,
  historyState: MutableState<JSONArray>,
  busyState: MutableState<Boolean>,
) {
  try {
    api.createReport(
      uid,
      language,
      reportTypeState.value,
      formatState.value,
    )
    msgState.value = createdOk
    historyState.value = api.listReports(uid)
  } catch (e: Exception) {
    msgState.value = e.message
  } finally {
    // Runs on success and failure alike, so the busy flag is cleared in every outcome.
    busyState.value = false
  }
}
