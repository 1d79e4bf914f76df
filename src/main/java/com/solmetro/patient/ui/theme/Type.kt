package com.solmetro.patient.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale; the screens set weights and colours where they need them. */
val SehatTypography = Typography()
