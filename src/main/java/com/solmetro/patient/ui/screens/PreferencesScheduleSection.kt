/*
 * Renders a settings block for a daily schedule time, a timezone, a quiet-hour range and two
 * channel toggles, then saves them. Every value lives in a MutableState holder passed in by the
 * caller, so edits made here are seen by whoever owns those holders, and the save call reads the
 * same holders. Tapping the push card flips its flag and asks for notification permission only
 * when the flag turns on. The WhatsApp card just flips its flag. The save button runs
 * savePreferences in the supplied coroutine scope, so the click handler returns at once.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: context, launcher, scope, api and uid are forwarded untouched to the
 * permission and save helpers.
 */
private class PreferencesScheduleSection(
    private val context: Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val api: SehatApi,
    private val uid: String,
    private val solidBtnColors: ButtonColors,
    private val time: MutableState<String>,
    private val tz: MutableState<String>,
    private val quietStart: MutableState<String>,
    private val quietEnd: MutableState<String>,
    private val pushOn: MutableState<Boolean>,
    private val waOn: MutableState<Boolean>,
    private val msg: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "Schedule & Quiet Hours",
            color = SehatColors.green,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(10.dp))
        // Each keystroke is stored unchanged; nothing here checks the HH:MM format or the IANA
        // name, and the labels only describe them.
        OutlinedTextField(time.value, { time.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Daily schedule time (HH:MM 24h)") }, singleLine = true, shape = ButtonShape)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(tz.value, { tz.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Timezone (IANA)") }, singleLine = true, shape = ButtonShape)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Modifier.weight comes from the enclosing Row's scope; giving both fields weight 1f
            // splits the width left after the 8.dp gap evenly.
            OutlinedTextField(quietStart.value, { quietStart.value = it }, modifier = Modifier.weight(1f),
                label = { Text("Quiet from") }, singleLine = true, shape = ButtonShape)
            OutlinedTextField(quietEnd.value, { quietEnd.value = it }, modifier = Modifier.weight(1f),
                label = { Text("Quiet until") }, singleLine = true, shape = ButtonShape)
        }
        Spacer(Modifier.height(12.dp))
        // The flag flips before the check, so the permission helper runs only on an off-to-on
        // change: false becomes true and it is called, while true becomes false and it is skipped.
        Surface(
            onClick = { pushOn.value = !pushOn.value
                if (pushOn.value) ensureNotifPermission(context, notifPermission) },
            modifier = Modifier.fillMaxWidth(), shape = ButtonShape, color = SehatColors.background,
            border = BorderStroke(1.dp, SehatColors.line)
        ) { PreferencesPushContent(pushOn) }
        Spacer(Modifier.height(8.dp))
        Surface(
            onClick = { waOn.value = !waOn.value },
            modifier = Modifier.fillMaxWidth(), shape = ButtonShape, color = SehatColors.background,
            border = BorderStroke(1.dp, SehatColors.line)
        ) { PreferencesWhatsAppContent(waOn) }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                scope.launch {
                    // The holders are passed rather than their values, so savePreferences reads
                    // whatever they contain when the coroutine runs.
                    savePreferences(api, uid, context, notifPermission, time, tz, quietStart, quietEnd, pushOn, waOn, msg)
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = ButtonShape,
            colors = solidBtnColors
        ) { Text("Save preferences") }
    }
}
