/*
 * Renders a report request form inside a column: a report-type choice, an output-format choice, a
 * generate button and an optional status line. Every value it shows or changes lives in
 * MutableState holders passed in by the caller, so the caller keeps the choices, busy flag,
 * message and report history across recompositions. Tapping the button marks the form busy, then a
 * coroutine on the supplied scope creates a report with the current choices, sets the message and
 * reloads the history. The busy flag is cleared afterwards, whether the calls succeed or throw.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

// Card content of the reports screen: report type, output format and the generate button.
internal class ReportsScreenContent(
    private val scope: CoroutineScope,
    private val api: SehatApi,
    private val uid: String,
    private val language: String,
    private val createdOk: String,
    private val reportType: MutableState<String>,
    private val format: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val history: MutableState<JSONArray>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(stringResource(R.string.report_type_monthly), color = SehatColors.ink, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Selection is a plain string comparison, so a reportType value other than "monthly"
            // or "annual" leaves neither button selected; tapping writes the literal that is later
            // sent to createReport.
            RadioButton(selected = reportType.value == "monthly", onClick = { reportType.value = "monthly" })
            Text(stringResource(R.string.report_type_monthly))
            Spacer(Modifier.width(12.dp))
            RadioButton(selected = reportType.value == "annual", onClick = { reportType.value = "annual" })
            Text(stringResource(R.string.report_type_annual))
        }
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.report_format_both), color = SehatColors.ink, fontWeight = FontWeight.SemiBold)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Same pattern for the format: "both", "xlsx" or "pdf" is stored and passed unchanged
            // to createReport.
            RadioButton(selected = format.value == "both", onClick = { format.value = "both" })
            Text(stringResource(R.string.report_format_both), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(4.dp))
            RadioButton(selected = format.value == "xlsx", onClick = { format.value = "xlsx" })
            Text(stringResource(R.string.report_format_excel), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(4.dp))
            RadioButton(selected = format.value == "pdf", onClick = { format.value = "pdf" })
            Text(stringResource(R.string.report_format_pdf), style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(10.dp))
        PrimaryButton(
            text = stringResource(if (busy.value) R.string.report_pending
                else R.string.generate_report),
            enabled = !busy.value,
            onClick = {
                if (!busy.value) {
                    // Checking and setting busy inside onClick stops a second tap from starting
                    // another request before recomposition disables the button; clearing msg hides
                    // the previous result while the request runs.
                    busy.value = true; msg.value = null
                    // The coroutine runs in the caller's scope, so its lifetime follows that
                    // scope, not this composable.
                    scope.launch {
                        try {
                            val r = api.createReport(uid, language, reportType.value, format.value)
                            // A response with a non-null "id" yields createdOk; {"error":"quota"}
                            // yields "✗ quota"; a response with neither yields "✗ report error".
                            msg.value = if (r.opt("id") != null) createdOk else "✗ " + (r.opt("error")?.toString() ?: "report error")
                            // The history is reloaded once the server has answered. If
                            // this call throws, the catch below replaces the message.
                            history.value = api.listReports(uid)
                        } catch (e: Exception) { msg.value = "✗ " + (e.message ?: "report error") }
                        // Reached after both the success path and a caught exception, so the
                        // button is re-enabled either way.
                        busy.value = false
                    }
                }
            })
        // The spacer and text are drawn only while a message is set.
        msg.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = SehatColors.green, style = MaterialTheme.typography.bodySmall)
        }
    }
}
