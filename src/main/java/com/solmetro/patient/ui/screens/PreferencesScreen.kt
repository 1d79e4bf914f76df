package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.TimezoneSettings
import com.solmetro.patient.push.PushRegistrar
import com.solmetro.patient.push.ReminderNotifications
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors

/**
 * Reminder preferences: the schedule card (time, timezone, quiet hours, push/WhatsApp flags, save and
 * test) and the optional channels card (device push, WhatsApp opt-in). Each card shows its own message.
 */
@Composable
fun PreferencesScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val tzSettings = remember(context) { TimezoneSettings(context) }
    val msg = remember { mutableStateOf("") }
    val channelMsg = remember { mutableStateOf<String?>(null) }
    val permissionNeeded = stringResource(R.string.push_permission_needed)
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) msg.value = permissionNeeded
    }
    val solidBtnColors = ButtonDefaults.buttonColors(containerColor = SehatColors.green, contentColor = SehatColors.onPrimary)
    val time = remember { mutableStateOf("09:00") }
    val tzMode = remember { mutableStateOf(tzSettings.getMode()) }
    val detectingTz = remember { mutableStateOf(false) }
    val tz = remember { mutableStateOf(tzSettings.resolve()) }
    val tzMenuOpen = remember { mutableStateOf(false) }
    val quietStart = remember { mutableStateOf("22:00") }
    val quietEnd = remember { mutableStateOf("07:00") }
    val pushOn = remember { mutableStateOf(false) }
    val waOn = remember { mutableStateOf(false) }
    val waPhone = remember { mutableStateOf("") }
    val waCode = remember { mutableStateOf("") }

    // The form starts from the saved server values; the timezone comes from the local auto/manual setting.
    LaunchedEffect(uid) {
        try {
            val p = api.preferences(uid)
            time.value = optTextOrEmpty(p, "checkupTimeLocal").ifBlank { time.value }
            quietStart.value = optTextOrEmpty(p, "quietStart").ifBlank { quietStart.value }
            quietEnd.value = optTextOrEmpty(p, "quietEnd").ifBlank { quietEnd.value }
            pushOn.value = p.optBoolean("pushEnabled", pushOn.value)
            waOn.value = p.optBoolean("whatsappEnabled", waOn.value)
            waPhone.value = optTextOrEmpty(p, "whatsappPhoneE164").ifBlank { waPhone.value }
        } catch (e: Exception) {
            msg.value = e.message.orEmpty()
        }
    }

    ScreenScaffold(stringResource(R.string.preferences), onBack) {
        SehatCard {
            PreferencesScreenCardContent(scope, tzSettings, context, notifPermission, api, uid, solidBtnColors,
                time, tzMode, detectingTz, tz, tzMenuOpen, msg, quietStart, quietEnd, pushOn, waOn)
            if (msg.value.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(msg.value, color = SehatColors.ink, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            PreferencesColumnContent(scope, context, notifPermission, api, uid, solidBtnColors, waPhone, waCode, channelMsg)
            channelMsg.value?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = SehatColors.ink, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Saves time, timezone, quiet hours and both flags, then arms or cancels the daily check-up to match. */
internal suspend fun savePreferences(
    api: SehatApi,
    uid: String,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    time: MutableState<String>,
    tz: MutableState<String>,
    quietStart: MutableState<String>,
    quietEnd: MutableState<String>,
    pushOn: MutableState<Boolean>,
    waOn: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    // The permission prompt runs on its own; the save goes ahead without waiting for
    // the answer and sends pushOn as it is.
    if (pushOn.value) ensureNotifPermission(context, launcher)
    // Any failure ends up in msg instead of reaching the coroutine scope.
    runCatching {
        api.updateReminders(uid, time.value, tz.value, quietStart.value, quietEnd.value, pushOn.value, waOn.value)
        // This also stores the time and flag that ReminderAlarmReceiver re-arms the check-up from.
        ReminderNotifications.scheduleDailyCheckup(context, time.value, pushOn.value)
    }
        .onSuccess { msg.value = "Saved." }
        .onFailure { msg.value = "Save failed: ${it.message}" }
}

/** Registers this device for push (the local token while Firebase is not set up), then sends a test push. */
internal suspend fun enableTestPush(
    api: SehatApi,
    uid: String,
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    msg: MutableState<String?>,
) {
    ensureNotifPermission(context, notifLauncher)
    try {
        val via = PushRegistrar.registerWithApi(api, uid, context)
        val t = api.testPush(uid)
        msg.value = "Push registered ($via) · test ok=${t.optBoolean("ok")}"
    } catch (e: Exception) {
        msg.value = e.message
    }
}

/** Push flag row; the enclosing Surface toggles the flag, the switch only shows it. */
@Composable
internal fun PreferencesPushContent(pushOn: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Push reminders", color = SehatColors.ink, modifier = Modifier.weight(1f))
        Switch(checked = pushOn.value, onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = SehatColors.green))
    }
}

/** WhatsApp flag row; the enclosing Surface toggles the flag, the switch only shows it. */
@Composable
internal fun PreferencesWhatsAppContent(waOn: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("WhatsApp reminders", color = SehatColors.ink, modifier = Modifier.weight(1f))
        Switch(checked = waOn.value, onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = SehatColors.green))
    }
}
