/*
 * A text button that closes the exact-alarm dialog and sets the same "exact_alarm_prompted" flag
 * as ExactAlarmButton, but opens no settings screen.
 */
package com.solmetro.patient

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ExactAlarmDismissButton(
    permPrefs: SharedPreferences,
    showExactAlarmDialog: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    val onClick = remember(permPrefs) {
        {
            showExactAlarmDialog.value = false
            // apply() writes the flag asynchronously, so the click does not wait on disk.
            permPrefs.edit().putBoolean("exact_alarm_prompted", true).apply()
        }
    }
    TextButton(
        onClick = onClick,
        content = content
    )
}
