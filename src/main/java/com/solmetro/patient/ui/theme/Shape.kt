/*
 * Sets the corner radii used across the UI. SehatTheme hands a Material 3 Shapes scale to
 * MaterialTheme, and separate shapes cover buttons, fields, cards, bubbles, chips and the top-bar
 * back control.
 */
package com.solmetro.patient.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * The radius grows from 10 dp to 28 dp as the Material size slot grows.
 */
val SehatShapes =
    Shapes(
        extraSmall = RoundedCornerShape(10.dp),
        small = RoundedCornerShape(14.dp),
        medium = RoundedCornerShape(18.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )

val ButtonShape = RoundedCornerShape(16.dp)

val FieldShape = RoundedCornerShape(16.dp)

val CardShape = RoundedCornerShape(20.dp)

val BubbleShape = RoundedCornerShape(14.dp)

// Large radius so the chip ends are fully rounded.
val ChipShape = RoundedCornerShape(999.dp)

val TopBarBackShape = RoundedCornerShape(12.dp)
