/*
 * Runs the startup prompts in order: two update checks eight seconds apart, then reminder channel
 * setup, then at most one permission dialog.
 */
package com.solmetro.patient

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.AppUpdateInfo
import com.solmetro.patient.push.ReminderNotifications
import com.solmetro.patient.push.SehatPermissions
import kotlinx.coroutines.delay

suspend fun startupChecks(activity: MainActivity, permPrefs: SharedPreferences, update: MutableState<AppUpdateInfo?>, showUpdateDialog: MutableState<Boolean>, upToDate: MutableState<Boolean>, showPermDialog: MutableState<Boolean>, showExactAlarmDialog: MutableState<Boolean>) {
    doUpdateCheck(update, showUpdateDialog, upToDate, false)
    // Suspends eight seconds before the second update check, so the channel setup and permission
    // prompts below wait too.
    delay(8000L)
    doUpdateCheck(update, showUpdateDialog, upToDate, false)
    ReminderNotifications.ensureChannel(activity)
    val missing = SehatPermissions.missingRuntime(activity)
    // At most one dialog is raised per call. The runtime dialog wins when permissions are missing
    // and not yet prompted; otherwise the exact-alarm dialog is considered.
    if (missing.isNotEmpty() && !permPrefs.getBoolean("runtime_prompted_v49", false)) {
        showPermDialog.value = true
    } else if (!SehatPermissions.canScheduleExactAlarms(activity) && !permPrefs.getBoolean("exact_alarm_prompted", false)) {
        showExactAlarmDialog.value = true
    }
}
