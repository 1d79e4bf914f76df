/*
 * Renders the body of one report card: a text column with the report's format and type, its period
 * and a status chip, plus a download button when the report is ready. The interface exposes the
 * body as a ColumnScope extension, so it must be called inside a Column. The implementation takes
 * every value it shows or needs for the download through its constructor. A click launches
 * downloadReportJob on the supplied coroutine scope and passes along the shared message state.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A fun interface with one composable member, so a card body can also be supplied as a lambda.
 */
internal fun interface ReportsScreenCardContent {
    @Composable
    fun ColumnScope.Content()
}

// Card body of one report: title, period and status chip, plus an action button once the report is ready.
internal class ReportsScreenCardContentImpl(private val ready: Boolean,private val scope: CoroutineScope,private val api: SehatApi,private val uid: String,private val id: String,private val fmt: String,private val context: Context,private val row: JSONObject,private val period: String,private val status: String,private val msg: MutableState<String?>): ReportsScreenCardContent {
    @Composable
    override fun ColumnScope.Content() {
        // The text column gets weight(1f), so it takes whatever width the button leaves and long
        // titles wrap instead of pushing the button off the card.
        Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The title joins fmt and the row's reportType with a middle dot, for example "PDF"
            // and "Lab" give "PDF · Lab".
            Column(modifier = androidx.compose.ui.Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
                Text(text = fmt + " · " + row.optString("reportType"), color = SehatColors.ink, fontWeight = FontWeight.SemiBold)
                Text(text = period, color = SehatColors.mute, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
                Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
                Chip(label = if (ready) stringResource(R.string.report_ready) else status, variant = if (ready) ChipVariant.Green else ChipVariant.Amber)
            })
            // When the report is not ready, the card shows the raw status in an amber chip and no
            // button.
            if (ready) {
                // remember keeps the same click lambda across recompositions until scope, api,
                // uid, id, fmt or context changes.
                OutlinedButton(onClick = remember(scope, api, uid, id, fmt, context) { {
                    // onClick cannot suspend, so the download runs in a coroutine on the caller's
                    // scope, and its lifetime follows that scope rather than this card.
                    scope.launch {
                        // msg is handed over as the MutableState itself, so any value the job
                        // writes is seen by every composable that reads that state.
                        downloadReportJob(api = api, uid = uid, id = id, fmt = fmt, context = context, msgState = msg)
                    }
                } }, modifier = androidx.compose.ui.Modifier.height(40.dp), shape = ButtonShape, colors = ButtonDefaults.outlinedButtonColors(contentColor = SehatColors.green), border = BorderStroke(1.dp, SehatColors.green), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp), content = {
                    Text(text = "Download")
                })
            }
        }
    }
}
