/*
 * Runs at startup: doUpdateCheck is called, then called again after 2.5 s, then a third time 5 s
 * later, so 7.5 s of waiting in all. After that it ensures the reminder channel and picks at most
 * one permission dialog.
 */
package com.solmetro.patient

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.AppUpdateInfo
import com.solmetro.patient.push.ReminderNotifications
import com.solmetro.patient.push.SehatPermissions

// Checks for updates three times with growing pauses, then asks once for missing permissions.
internal suspend fun MainActivity.runUpdateChecks(
    permPrefs: SharedPreferences,
    update: MutableState<AppUpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    upToDate: MutableState<Boolean>,
    showPermDialog: MutableState<Boolean>,
    showExactAlarmDialog: MutableState<Boolean>
) {
    doUpdateCheck(update, showUpdateDialog, upToDate, false)
    kotlinx.coroutines.delay(2500L)
    doUpdateCheck(update, showUpdateDialog, upToDate, false)
    kotlinx.coroutines.delay(5000L)
    doUpdateCheck(update, showUpdateDialog, upToDate, false)
    // The reminder channel is ensured before any permission prompt appears.
    ReminderNotifications.ensureChannel(this)
    val missing = SehatPermissions.missingRuntime(this)
    // The runtime dialog takes priority, but only until PermissionButton has recorded the prompt.
    if (missing.isNotEmpty() && !permPrefs.getBoolean("runtime_prompted_v49", false)) {
        showPermDialog.value = true
    } else if (!SehatPermissions.canScheduleExactAlarms(this) &&
        !permPrefs.getBoolean("exact_alarm_prompted", false)
    ) {
        // Also reached when runtime permissions are still missing but were already prompted for.
        showExactAlarmDialog.value = true
    }
}
