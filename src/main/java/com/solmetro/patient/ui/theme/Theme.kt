/*
 * Builds the app theme in two steps. It first rewrites the shared SehatColors tokens for the
 * requested mode, then maps those tokens onto Material 3 color roles. It passes that scheme,
 * SehatShapes and SehatTypography to MaterialTheme around the content. Both modes map tokens to
 * roles the same way, except for the text shown on primary and error containers.
 */
package com.solmetro.patient.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Switches the palette for [darkTheme] and wires it into a Material 3 ColorScheme plus the
 * shared shapes and typography.
 */
@Composable
fun SehatTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
  // This must run before the scheme is built, because each role below reads the token values as
  // they stand at this point. For example, with darkTheme = true, primary becomes 0xFF3DB8B0
  // instead of 0xFF116466.
  SehatColors.apply(darkTheme)
  val scheme =
      if (darkTheme) {
        // Here container text uses ink rather than the dark green and red shades that the light
        // scheme uses.
        darkColorScheme(
            primary = SehatColors.green,
            onPrimary = SehatColors.onPrimary,
            primaryContainer = SehatColors.greenLight,
            onPrimaryContainer = SehatColors.ink,
            secondary = SehatColors.greenDark,
            onSecondary = SehatColors.onPrimary,
            background = SehatColors.background,
            onBackground = SehatColors.ink,
            surface = SehatColors.card,
            onSurface = SehatColors.ink,
            onSurfaceVariant = SehatColors.mute,
            error = SehatColors.red,
            onError = SehatColors.onPrimary,
            errorContainer = SehatColors.redLight,
            onErrorContainer = SehatColors.ink,
            outline = SehatColors.line,
            outlineVariant = SehatColors.line,
        )
      } else {
        // Light mode puts greenDark and redDark text on the pale greenLight and redLight
        // containers.
        lightColorScheme(
            primary = SehatColors.green,
            onPrimary = SehatColors.onPrimary,
            primaryContainer = SehatColors.greenLight,
            onPrimaryContainer = SehatColors.greenDark,
            secondary = SehatColors.greenDark,
            onSecondary = SehatColors.onPrimary,
            background = SehatColors.background,
            onBackground = SehatColors.ink,
            surface = SehatColors.card,
            onSurface = SehatColors.ink,
            onSurfaceVariant = SehatColors.mute,
            error = SehatColors.red,
            onError = SehatColors.onPrimary,
            errorContainer = SehatColors.redLight,
            onErrorContainer = SehatColors.redDark,
            outline = SehatColors.line,
            outlineVariant = SehatColors.line,
        )
      }

  // Content reaches this scheme through MaterialTheme. Code that reads SehatColors directly sees
  // the same values, as long as no other apply call runs in between.
  MaterialTheme(colorScheme = scheme, typography = SehatTypography, shapes = SehatShapes, content = content)
}
