/*
 * Loads the patient's readings once per uid, sorts them and renders one card per reading. Each row
 * is reduced to a type, a value string and a unit before RecordsCardContent lays it out. A failed
 * load leaves the list empty and shows the exception message.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONObject

/** Readings history from /patient/readings, newest first, one card per reading. */
@Composable
fun RecordsScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var msg by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(uid) {
        try {
            val a = api.readings(uid)
            // measuredAt is compared as plain text, so newest-first holds only when all timestamps
            // share one sortable format; a missing field reads "" and sorts last.
            rows = (0 until a.length()).map { a.getJSONObject(it) }.sortedByDescending { it.optString("measuredAt") }
        } catch (e: Exception) {
            msg = e.message
        }
    }

    ScreenScaffold(title = stringResource(R.string.records), onBack = onBack) {
        msg?.let { Text(it, color = SehatColors.mute); Spacer(Modifier.height(8.dp)) }
        rows.forEach { r ->
            val type = r.optString("type")
            val isBp = type == "BP"
            // Blood pressure joins two integers, e.g. 120 and 80 give "120/80", shown in mmHg.
            val valueText = if (isBp) "${r.optInt("systolic")}/${r.optInt("diastolic")}" else {
                val v = r.optDouble("valueNumeric")
                // Whole values drop the fraction: 72.0 shows "72", while 5.6 stays "5.6".
                if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            }
            SehatCard {
                RecordsCardContent(type, isBp, type, r, valueText, if (isBp) "mmHg" else optTextOrEmpty(r, "unit"))
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
