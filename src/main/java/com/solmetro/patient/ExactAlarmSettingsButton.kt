/*
 * Builds a text button whose click handler comes from remember and calls a private helper. The
 * helper hides the dialog, stores a preference flag and opens system settings, so the dialog is
 * gone before the settings screen shows.
 */
package com.solmetro.patient

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solmetro.patient.push.SehatPermissions

/**
 * Confirm button of the exact-alarm dialog: closes the dialog, records that the
 * user was prompted and opens the system exact-alarm settings.
 */
@Composable
fun ExactAlarmSettingsButton(
    permPrefs: SharedPreferences,
    activity: MainActivity,
    showExactAlarmDialog: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // The same lambda instance is kept across recompositions while the preferences object and
    // activity stay unchanged.
    val onClick = remember(permPrefs, activity) {
        { dismissAndOpenSettings(permPrefs, activity, showExactAlarmDialog) }
    }
    TextButton(
        onClick = onClick,
        content = content,
    )
}

private fun dismissAndOpenSettings(
    permPrefs: SharedPreferences,
    activity: MainActivity,
    showExactAlarmDialog: MutableState<Boolean>,
) {
    showExactAlarmDialog.value = false
    // apply() updates the in-memory value at once and writes to disk in the background.
    permPrefs.edit().putBoolean("exact_alarm_prompted", true).apply()
    SehatPermissions.openExactAlarmSettings(activity)
}
