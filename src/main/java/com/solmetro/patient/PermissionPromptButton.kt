/*
 * A text button that closes the permission dialog and sets the "runtime_prompted_v49" flag in the
 * given preferences; unlike ExactAlarmButton, it takes no activity and opens no settings.
 */
package com.solmetro.patient

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun PermissionPromptButton(
    permPrefs: SharedPreferences,
    showPermDialog: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    val onClick = remember(permPrefs) {
        {
            showPermDialog.value = false
            permPrefs.edit().putBoolean("runtime_prompted_v49", true).apply()
        }
    }
    TextButton(
        onClick = onClick,
        content = content
    )
}
