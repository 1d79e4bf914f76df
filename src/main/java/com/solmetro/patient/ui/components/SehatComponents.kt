/*
 * Shared Compose building blocks that wrap Material 3 components with the SehatColors palette and
 * the theme shapes, so screens get the same button height, chip colours and card border without
 * restating them. Each one is stateless: callers pass text, callbacks and variants, and nothing is
 * remembered inside.
 */
package com.solmetro.patient.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solmetro.patient.ui.theme.BubbleShape
import com.solmetro.patient.ui.theme.ButtonShape
import com.solmetro.patient.ui.theme.CardShape
import com.solmetro.patient.ui.theme.ChipShape
import com.solmetro.patient.ui.theme.SehatColors

/** Full-width filled green button, the main action of a screen or dialog. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // With enabled false the button switches to the disabled colours and ignores taps; the fixed
    // 52dp height matches the outlined button on the welcome screen.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = SehatColors.green,
            contentColor = SehatColors.onPrimary,
            disabledContainerColor = SehatColors.disabled,
            disabledContentColor = SehatColors.disabledText,
        ),
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** Plain green text button for secondary links ("Timeline ▼"). */
@Composable
fun LinkTextButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, color = SehatColors.green, fontWeight = FontWeight.SemiBold) }
}

/** Small rounded status label; the variant picks pale background and dark text. */
@Composable
fun Chip(label: String, variant: ChipVariant = ChipVariant.Green) {
    // Each variant maps to a pale background and a darker text colour; Amber takes
    // SehatColors.amber itself as its text colour.
    val (bg, fg) = when (variant) {
        ChipVariant.Green -> SehatColors.greenLight to SehatColors.greenDark
        ChipVariant.Red -> SehatColors.redLight to SehatColors.redDark
        ChipVariant.Amber -> SehatColors.amberLight to SehatColors.amber
    }
    // The background is drawn before the padding, so the pale shape spans the 10dp by 4dp inset
    // around the label.
    Text(
        label,
        color = fg,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(bg, ChipShape).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** An icon centred on a pale square or circle, green or red. */
@Composable
fun IconBubble(
    icon: ImageVector,
    variant: BubbleVariant = BubbleVariant.Green,
    size: Dp = 44.dp,
    iconSize: Dp = 22.dp,
    shape: Shape = BubbleShape,
) {
    // Green and Red each pick a pale fill and the full-strength colour for the icon tint.
    val (bg, fg) = when (variant) {
        BubbleVariant.Green -> SehatColors.greenLight to SehatColors.green
        BubbleVariant.Red -> SehatColors.redLight to SehatColors.red
    }
    // The icon sits centred at iconSize inside a box of size; the defaults leave 11dp of fill on
    // each side of a 22dp icon in a 44dp box.
    Box(Modifier.size(size).background(bg, shape), contentAlignment = Alignment.Center) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(iconSize))
    }
}

/** White card with the app's card radius and a thin line border. */
@Composable
fun SehatCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is appended, so every card spans the
    // width; content runs inside a Column padded by 16dp, which is why it receives ColumnScope.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = SehatColors.card, contentColor = SehatColors.ink),
        border = BorderStroke(1.dp, SehatColors.line),
    ) { Column(Modifier.padding(16.dp), content = content) }
}
