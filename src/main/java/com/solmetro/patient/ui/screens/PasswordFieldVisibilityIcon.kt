/*
 * Draws the eye icon for a password field's visibility toggle, choosing icon, description and tint
 * from the shared passwordVisible state and the theme; it only reads that state and never changes
 * it.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.solmetro.patient.R
import com.solmetro.patient.ui.theme.SehatColors

@Composable
fun PasswordFieldVisibilityIcon(
  passwordVisible: androidx.compose.runtime.MutableState<Boolean>,
  darkTheme: Boolean,
) {
  // Icon and description name the opposite of the current state: a visible password shows the
  // crossed eye with the hide text, and dark theme swaps SehatColors.mute for a fixed tint.
  Icon(
    if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
    if (passwordVisible.value) stringResource(R.string.hide_password)
    else stringResource(R.string.show_password),
    tint = if (darkTheme) Color(0xFF9DB3B5) else SehatColors.mute,
  )
}
