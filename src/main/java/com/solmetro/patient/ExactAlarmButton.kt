/*
 * A text button that closes the exact-alarm dialog, records in the given preferences that the
 * prompt was shown, and then passes the activity to SehatPermissions.openExactAlarmSettings.
 */
package com.solmetro.patient

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solmetro.patient.push.SehatPermissions

@Composable
fun ExactAlarmButton(
    permPrefs: SharedPreferences,
    activity: MainActivity,
    showExactAlarmDialog: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    // The click lambda is keyed on the preferences and activity, so the same lambda is reused
    // across recompositions until either of them changes.
    val onClick = remember(permPrefs, activity) {
        {
            showExactAlarmDialog.value = false
            permPrefs.edit().putBoolean("exact_alarm_prompted", true).apply()
            SehatPermissions.openExactAlarmSettings(activity)
        }
    }
    TextButton(
        onClick = onClick,
        content = content
    )
}
