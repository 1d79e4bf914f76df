/*
 * Draws a scalable wave backdrop and wraps entry screens in a shell that lays their content over
 * it. AuthScreenShell stacks AuthWaveBackground behind a scrolling column inside a transparent
 * Scaffold, then draws an optional overlay last so it sits on top. After each successful
 * composition it also turns on edge-to-edge drawing and sets the bar icon contrast from the same
 * darkTheme flag that picks the backdrop colours. The column is inset by the Scaffold's padding,
 * while the backdrop fills the whole window beneath the system bars.
 */
package com.solmetro.patient.ui.components

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.solmetro.patient.ui.theme.SehatColors

/** Auth entry shared layout — green-themed soft waves. */
@Composable
fun AuthWaveBackground(
    modifier: Modifier = Modifier,
    dark: Boolean = false,
    showTopWave: Boolean = true,
    showBottomWave: Boolean = true,
) {
    // In dark mode base and tail are the same colour, so the gradient is flat; in light mode it
    // fades from the theme background down to white.
    val base = if (dark) Color(0xFF0F1B1E) else SehatColors.background
    val tail = if (dark) Color(0xFF0F1B1E) else Color.White
    val waveGreen = if (dark) Color(0xFF1B5E52) else SehatColors.green
    val waveGreenTop = waveGreen.copy(alpha = if (dark) 0.35f else 0.58f)
    val waveGreenTopDeep = if (dark) Color(0xFF1B5E52).copy(alpha = 0.28f) else SehatColors.greenDark.copy(alpha = 0.72f)
    val waveBottom = (if (dark) Color(0xFF14403F) else SehatColors.greenDark).copy(alpha = if (dark) 0.5f else 0.7f)
    Canvas(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(base, tail))),
    ) {
        // Every coordinate is a fraction of the canvas, so the shapes scale with the screen; on a
        // 1000×2000 px canvas the top wave ends at x=550 on the top edge and reaches y=320 on the
        // left edge.
        val w = size.width
        val h = size.height
        if (showTopWave) {
            // The path runs along the top edge to 55% width, curves down to the left edge at 16%
            // height, and close() returns straight up to the origin.
            val top = Path().apply {
                moveTo(0f, 0f)
                lineTo(w * 0.55f, 0f)
                cubicTo(
                    x1 = w * 0.35f, y1 = h * 0.08f,
                    x2 = w * 0.18f, y2 = h * 0.02f,
                    x3 = 0f, y3 = h * 0.16f,
                )
                close()
            }
            // With no start or end given, the vertical gradient spans the full canvas height, so
            // this shape, which covers only the top 16%, shows mostly the deep end of the
            // gradient.
            drawPath(
                path = top,
                brush = Brush.verticalGradient(
                    colors = listOf(waveGreenTopDeep, waveGreenTop),
                ),
                style = Fill,
            )
        }

        // The bottom layers paint in order: the main band, the accent band over it, then the
        // light-mode oval, so each later draw covers the earlier ones.
        if (showBottomWave) {
            // The main band's top edge runs from 78% height at the right edge to 74% at the left;
            // on a 2000 px canvas that is y=1560 and y=1480.
            val bottom = Path().apply {
                moveTo(0f, h)
                lineTo(w, h)
                lineTo(w, h * 0.78f)
                cubicTo(
                    x1 = w * 0.7f, y1 = h * 0.7f,
                    x2 = w * 0.4f, y2 = h * 0.88f,
                    x3 = 0f, y3 = h * 0.74f,
                )
                close()
            }
            // The accent band starts lower, between 84% and 86% height, so it covers the lower
            // part of the main band and leaves a strip of the main band visible above it.
            val bottomAccent = Path().apply {
                moveTo(0f, h)
                lineTo(w, h)
                lineTo(w, h * 0.86f)
                cubicTo(
                    x1 = w * 0.65f, y1 = h * 0.78f,
                    x2 = w * 0.3f, y2 = h * 0.94f,
                    x3 = 0f, y3 = h * 0.84f,
                )
                close()
            }
            drawPath(bottom, waveBottom, style = Fill)
            drawPath(bottomAccent, if (dark) Color(0xFF14403F).copy(alpha = 0.4f) else SehatColors.emerald.copy(alpha = 0.55f), style = Fill)
            // The faint highlight spans x from 62% to 90% and y from 80% to 92%, and it is drawn
            // only in light mode.
            if (!dark) {
                drawOval(
                    color = Color.White.copy(alpha = 0.06f),
                    topLeft = Offset(w * 0.62f, h * 0.8f),
                    size = Size(w * 0.28f, h * 0.12f),
                )
            }
        }
    }
}

@Composable
fun AuthScreenShell(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    showTopWave: Boolean = true,
    darkTheme: Boolean = false,
    bottomOverlay: (@Composable BoxScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val titleColor = if (darkTheme) Color.White else SehatColors.ink
    val view = LocalView.current
    // SideEffect reruns after every successful composition, so the bar settings follow changes to
    // darkTheme. If the view's context is not itself an Activity, the cast yields null and nothing
    // is changed. Light bar appearance means dark icons, which suits the light background.
    SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // Letting the window draw behind the bars is why the backdrop reaches the screen edges
        // while only the column is padded.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.isAppearanceLightStatusBars = !darkTheme
        insetsController.isAppearanceLightNavigationBars = !darkTheme
    }

    // The transparent container lets the wave canvas show through. The combined system-bar and
    // cutout insets arrive as inner.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout),
    ) { inner ->
        Box(Modifier.fillMaxSize()) {
        // The backdrop sits outside the inner padding so it fills behind the bars. The bottom wave
        // is always drawn here.
        AuthWaveBackground(
            modifier = Modifier.fillMaxSize(),
            dark = darkTheme,
            showTopWave = showTopWave,
            showBottomWave = true,
        )
        // The inset padding comes before verticalScroll, so the viewport stays clear of the bars.
        // The padding after it sits inside the scrolled content and scrolls with it.
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 16.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The header row appears only when there is a back action, a non-blank title or a
            // trailing slot. A blank title alone shows no row.
            if (onBack != null || !title.isNullOrBlank() || trailing != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                                tint = titleColor,
                            )
                        }
                    } else {
                        // The 48dp spacer fills the back-button slot, so the title starts at the
                        // same x whether or not back is shown.
                        Spacer(Modifier.width(48.dp))
                    }
                    // weight(1f) gives the title all remaining width. A null title renders as
                    // empty text when the row appears for other reasons.
                    Text(
                        text = title ?: "",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = titleColor,
                    )
                    if (trailing != null) {
                        trailing()
                    } else {
                        // The matching right spacer keeps the title's width the same as with a
                        // 48dp trailing action.
                        Spacer(Modifier.width(48.dp))
                    }
                }
            }
            content()
            Spacer(Modifier.height(8.dp))
        }
        // The overlay is drawn after the column in the Box, so it paints above the content. It
        // gets BoxScope for alignment and no inset padding.
        if (bottomOverlay != null) {
            bottomOverlay()
        }
        }
    }
}
