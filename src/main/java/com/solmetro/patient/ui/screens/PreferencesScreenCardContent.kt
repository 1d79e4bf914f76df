/*
 * Renders the preferences card body as a composable extension on ColumnScope, where every field
 * reads and writes MutableState holders that the caller owns and passes in. The timezone section
 * keeps the tzMode and tz states and the tzSettings store in step, and the detectingTz flag swaps
 * the status line while a detection coroutine runs. Tapping the push row to turn it on goes
 * through ensureNotifPermission. Saving checks the default time, stores the timezone mode and
 * manual pick, resolves the zone and hands the states to savePreferences, while the test button
 * calls api.testPush and reports the outcome through msg.
 */
package com.solmetro.patient.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.TimezoneCatalog
import com.solmetro.patient.data.TimezoneSettings
import com.solmetro.patient.ui.theme.ButtonShape
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content of the preferences screen: schedule and quiet hours, timezone,
 * notification channels, and the save and test buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.PreferencesScreenCardContent(
    scope: CoroutineScope,
    tzSettings: TimezoneSettings,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    api: SehatApi,
    uid: String,
    solidBtnColors: ButtonColors,
    time: MutableState<String>,
    tzMode: MutableState<String>,
    detectingTz: MutableState<Boolean>,
    tz: MutableState<String>,
    tzMenuOpen: MutableState<Boolean>,
    msg: MutableState<String>,
    quietStart: MutableState<String>,
    quietEnd: MutableState<String>,
    pushOn: MutableState<Boolean>,
    waOn: MutableState<Boolean>,
) {
    val sehatShape = ButtonShape
    Text(
        "Schedule & Quiet Hours",
        color = SehatColors.green,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
    Spacer(Modifier.height(10.dp))
    // Any text is accepted while typing; the HH:MM check runs only when Save is pressed.
    OutlinedTextField(
        value = time.value,
        onValueChange = { time.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Default reminder time — 24h (e.g. 07:30)") },
        singleLine = true,
        shape = sehatShape,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        "Timezone",
        color = SehatColors.ink,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "Auto uses phone + IP. Manual locks your choice. CARE sees your zone for Taken times.",
        color = SehatColors.mute,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Choosing auto writes the mode to both the UI state and tzSettings at once, then starts a
        // detection in the caller's scope.
        FilterChip(
            selected = tzMode.value == "auto",
            onClick = {
                tzMode.value = "auto"
                tzSettings.setMode("auto")
                scope.launch {
                    // Raising detectingTz before the suspend call makes the status line below read
                    // "Detecting timezone…" until detect() returns and its result replaces tz.
                    detectingTz.value = true
                    tz.value = tzSettings.detect()
                    detectingTz.value = false
                }
            },
            label = { Text("Auto-detect (recommended)") },
        )
        // Switching to manual changes only the mode; tz keeps its last value, whether detected or
        // picked, until an entry is chosen from the menu.
        FilterChip(
            selected = tzMode.value == "manual",
            onClick = {
                tzMode.value = "manual"
                tzSettings.setMode("manual")
            },
            label = { Text("Manual") },
        )
    }
    Spacer(Modifier.height(8.dp))
    // Both flags must hold, so if the mode turns to auto while tzMenuOpen is still true, the menu
    // stays hidden but reopens when manual is chosen again.
    val tzExpanded = tzMenuOpen.value && tzMode.value == "manual"
    ExposedDropdownMenuBox(
        expanded = tzExpanded,
        onExpandedChange = {
            // The menu only opens in manual mode.
            if (tzMode.value == "manual") tzMenuOpen.value = !tzMenuOpen.value
        },
    ) {
        // The field shows the catalog label for the stored zone id, is read-only so it can change
        // only through the menu, and is disabled in auto mode so it just displays the detected
        // zone.
        OutlinedTextField(
            value = TimezoneCatalog.labelFor(tz.value),
            onValueChange = {},
            readOnly = true,
            enabled = tzMode.value == "manual",
            label = { Text("Timezone") },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = tzExpanded)
            },
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            singleLine = true,
            shape = sehatShape,
        )
        ExposedDropdownMenu(
            expanded = tzExpanded,
            onDismissRequest = { tzMenuOpen.value = false },
        ) {
            // Each group label is printed as a header, followed by the options whose group matches
            // it, so an option whose group is not among groupLabels() is never listed.
            TimezoneCatalog.groupLabels().forEach { group ->
                Text(
                    group,
                    style = MaterialTheme.typography.labelSmall,
                    color = SehatColors.green,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // The full option list is scanned once per group, and return@forEach skips only
                // the current option, not the remaining ones.
                TimezoneCatalog.options().forEach { opt ->
                    if (opt.group != group) return@forEach
                    // A pick stores the id as the user's choice and sets manual mode in both
                    // places, then closes the menu.
                    DropdownMenuItem(
                        text = { Text(opt.label) },
                        onClick = {
                            tz.value = opt.id
                            tzSettings.setUserPickedTz(opt.id)
                            tzMode.value = "manual"
                            tzSettings.setMode("manual")
                            tzMenuOpen.value = false
                        },
                    )
                }
            }
        }
    }
    // The status line alternates between the detecting notice and the current zone, shown as its
    // label followed by the raw id.
    if (detectingTz.value) {
        Spacer(Modifier.height(6.dp))
        Text("Detecting timezone\u2026", color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
    } else {
        Spacer(Modifier.height(6.dp))
        Text(
            "Current: ${TimezoneCatalog.labelFor(tz.value)} (${tz.value})",
            color = SehatColors.mute,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // This button appears only in auto mode and repeats the same detect sequence as the auto chip,
    // without touching the mode.
    if (tzMode.value == "auto") {
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = {
            scope.launch {
                detectingTz.value = true
                tz.value = tzSettings.detect()
                detectingTz.value = false
            }
        }) { Text("Detect now") }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both quiet-hour fields share the row equally through weight(1f); unlike the default
        // time, their text is not checked here before saving.
        OutlinedTextField(
            value = quietStart.value,
            onValueChange = { quietStart.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Quiet start (HH:MM)") },
            singleLine = true,
            shape = sehatShape,
        )
        OutlinedTextField(
            value = quietEnd.value,
            onValueChange = { quietEnd.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Quiet end (HH:MM)") },
            singleLine = true,
            shape = sehatShape,
        )
    }

    Spacer(Modifier.height(12.dp))

    // Tapping flips the push flag, and the permission request runs only when the flag has just
    // become true; turning it off asks for nothing.
    Surface(
        onClick = {
            pushOn.value = !pushOn.value
            if (pushOn.value) ensureNotifPermission(context, notifPermission)
        },
        modifier = Modifier.fillMaxWidth(),
        shape = sehatShape,
        border = BorderStroke(1.dp, SehatColors.line),
        color = SehatColors.background,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { PreferencesPushContent(pushOn) }
    }

    Spacer(Modifier.height(8.dp))

    // The WhatsApp row only flips its local flag; no permission is involved.
    Surface(
        onClick = { waOn.value = !waOn.value },
        modifier = Modifier.fillMaxWidth(),
        shape = sehatShape,
        border = BorderStroke(1.dp, SehatColors.line),
        color = SehatColors.background,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { PreferencesWhatsAppContent(waOn) }
    }

    Spacer(Modifier.height(12.dp))

    val prefsShape = ButtonShape
    Button(
        onClick = {
            scope.launch {
                // Default time must be a valid 24h HH:MM value.
                try {
                    // For "07:30" the split gives ["07", "30"], which becomes 7 and 30 and passes;
                    // "24:00" fails the range check, "7:30:00" fails the size check, and "07:3a"
                    // throws on toInt().
                    val parts = time.value.split(":")
                    require(parts.size == 2)
                    require(parts[0].toInt() in 0..23 && parts[1].toInt() in 0..59)
                } catch (_: Exception) {
                    msg.value = "Enter default time as HH:MM (24h), e.g. 07:30"
                    return@launch
                }
                // Mode and manual pick are stored before resolve(), and the timezone sent to the
                // server is what resolve() returns.
                tzSettings.setMode(tzMode.value)
                if (tzMode.value == "manual") tzSettings.setUserPickedTz(tz.value)
                // Writing the resolved zone back into tz also updates the Current line to match
                // the value that is sent.
                tz.value = tzSettings.resolve()
                savePreferences(api, uid, context, notifPermission, time, tz, quietStart, quietEnd, pushOn, waOn, msg)
            }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = prefsShape,
        colors = solidBtnColors,
    ) { Text("Save preferences", fontWeight = FontWeight.SemiBold) }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = {
            scope.launch {
                // Success and failure both surface only through msg, with the failure text taken
                // from the exception's message.
                runCatching { api.testPush(uid) }.onSuccess { msg.value = "Test message sent." }.onFailure {
                    msg.value = "Test failed: ${it.message}"
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = prefsShape,
    ) { Text("Send test message") }
}

/** Asks for the notification permission on Android 13+ when it is not granted yet. */
internal fun ensureNotifPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Below Android 13 (TIRAMISU) there is no runtime notification permission, so nothing is
    // launched, and on newer versions the request is made only while the permission is not yet
    // granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // The caller supplies the launcher, so whatever the user answers in the system dialog goes
        // to the callback the caller registered with it.
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
