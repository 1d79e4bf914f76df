/*
 * Continue button for the permission dialog. It closes the dialog and stores
 * "runtime_prompted_v49", the flag runUpdateChecks reads so this dialog is not offered again
 * automatically.
 */
package com.solmetro.patient

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solmetro.patient.push.SehatPermissions

@Composable
internal fun PermissionButton(
    permPrefs: SharedPreferences,
    activity: MainActivity,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showPermDialog: MutableState<Boolean>,
    showExactAlarmDialog: MutableState<Boolean>
) {
    TextButton(onClick = {
        showPermDialog.value = false
        permPrefs.edit().putBoolean("runtime_prompted_v49", true).apply()
        val need = SehatPermissions.missingRuntime(activity)
        if (need.isNotEmpty()) {
            // Requests only the permissions that missingRuntime reported.
            permissionLauncher.launch(need)
        } else if (!SehatPermissions.canScheduleExactAlarms(activity)) {
            // Exact alarms are checked only when no runtime permission is missing. If both are
            // lacking, this tap asks only for runtime permissions.
            showExactAlarmDialog.value = true
        }
    }) { Text(androidx.compose.ui.res.stringResource(R.string.btn_continue)) }
}
