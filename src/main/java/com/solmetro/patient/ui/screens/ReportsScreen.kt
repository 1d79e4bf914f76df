/*
 * Shows the report request form and the list of reports already generated for the patient. The
 * form's state lives in MutableState holders created here and passed into ReportsScreenContent, so
 * that function can change the type, format, busy flag, message and history this screen reads.
 * History is fetched once per uid. Each history row is handed, with its READY flag, id and
 * upper-cased format, to ReportsScreenCardContentImpl.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONArray

/** Report form (monthly or annual; PDF, Excel or both) and the history of generated reports. */
@Composable
fun ReportsScreen(api: SehatApi, uid: String, language: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val reportType = remember { mutableStateOf("monthly") }
    val format = remember { mutableStateOf("both") }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val history = remember { mutableStateOf(JSONArray()) }
    // Looked up during composition so the text can be passed into code that runs outside it.
    val createdOk = stringResource(R.string.report_created)

    LaunchedEffect(uid) {
        try {
            history.value = api.listReports(uid)
        } catch (e: Exception) {
            msg.value = e.message
        }
    }

    ScreenScaffold(stringResource(R.string.reports), onBack) {
        Text(stringResource(R.string.report_hint), color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        SehatCard {
            // ReportsScreenContent returns the card body, which is invoked here with the card's
            // own scope as receiver.
            ReportsScreenContent(scope, api, uid, language, createdOk, reportType, format, busy, msg, history).invoke(this)
        }
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.report_history), color = SehatColors.ink, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        val rows = history.value
        if (rows.length() == 0) Text(stringResource(R.string.report_empty), color = SehatColors.mute)
        for (i in 0 until rows.length()) {
            // Entries that are not JSON objects are skipped rather than failing the list.
            val row = rows.optJSONObject(i) ?: continue
            // Compared to READY ignoring case, so "ready" counts too; the format goes in
            // upper-cased, e.g. "pdf" becomes "PDF".
            val status = row.optString("status")
            // Missing dates become empty strings, so such a row reads " – ".
            val period = row.optString("periodStart") + " – " + row.optString("periodEnd")
            SehatCard(Modifier.padding(bottom = 8.dp)) {
                // The download button appears once the server marks the report READY.
                with(ReportsScreenCardContentImpl(status.equals("READY", ignoreCase = true), scope, api, uid,
                    row.optString("id"), row.optString("format").uppercase(), context, row, period, status, msg)) {
                    Content()
                }
            }
        }
    }
}
