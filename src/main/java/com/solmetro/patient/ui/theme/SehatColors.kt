/*
 * Keeps the app's color tokens in one process-wide singleton that every caller reads directly
 * rather than through Compose state. SehatTheme calls apply with its dark flag before it builds
 * the Material color scheme, so both the scheme and any later direct reads get the chosen palette.
 * Because the object is shared, the most recent apply call decides the colors for all readers at
 * once.
 */
package com.solmetro.patient.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Mutable color tokens. [apply] switches every token between the light and the dark palette.
 * These are plain fields, so reading code sees a change only when it next runs.
 */
object SehatColors {

  /**
   * The initial values are the light palette, so a token read before any apply call yields its
   * light color.
   */
  var green = Color(0xFF116466)
    /**
     * Each token has a private setter, which leaves apply as the only way to change it.
     */
    private set
  var emerald = Color(0xFF16A765)
    private set
  var greenDark = Color(0xFF0C4F51)
    private set
  var greenLight = Color(0xFFD5EFEB)
    private set
  var greenXL = Color(0xFFEAF7F5)
    private set
  var red = Color(0xFFC8323C)
    private set
  var redDark = Color(0xFF9E232C)
    private set
  var redLight = Color(0xFFFBE6E8)
    private set
  var amber = Color(0xFFB7791F)
    private set
  var amberLight = Color(0xFFFCF1DC)
    private set
  var ink = Color(0xFF102F49)
    private set
  var mute = Color(0xFF687A7D)
    private set
  var line = Color(0xFFD2E3E1)
    private set
  var background = Color(0xFFEAF7F5)
    private set
  var card = Color(0xFFFFFFFF)
    private set
  var disabled = Color(0xFFE4ECEC)
    private set
  var disabledText = Color(0xFF8FA0A3)
    private set
  var onPrimary = Color.White
    private set

  /**
   * Assigns every token on each call, whichever branch is taken, so no token keeps a value left
   * over from the other palette.
   */
  fun apply(dark: Boolean) {
    if (dark) {
      green = Color(0xFF3DB8B0)
      emerald = Color(0xFF3DDB8A)
      greenDark = Color(0xFF2A8F89)
      greenLight = Color(0xFF1A3A3C)
      greenXL = Color(0xFF122A2C)
      red = Color(0xFFFF6B73)
      redDark = Color(0xFFE2555E)
      redLight = Color(0xFF3A1C20)
      amber = Color(0xFFE0A84A)
      amberLight = Color(0xFF3A2E18)
      ink = Color(0xFFE8F2F2) // primary text becomes near-white
      mute = Color(0xFF9BB0B3)
      line = Color(0xFF2C4548)
      background = Color(0xFF0F1B1E)
      card = Color(0xFF1A2C30)
      disabled = Color(0xFF1C2E30)
      disabledText = Color(0xFF7A9093)
      onPrimary = Color(0xFF06201F) // text on a green button flips to dark
      line = Color(0xFF2A6B6E)
    } else {
      green = Color(0xFF116466)
      emerald = Color(0xFF16A765)
      greenDark = Color(0xFF0C4F51)
      greenLight = Color(0xFFD5EFEB)
      greenXL = Color(0xFFEAF7F5)
      red = Color(0xFFC8323C)
      redDark = Color(0xFF9E232C)
      redLight = Color(0xFFFBE6E8)
      amber = Color(0xFFB7791F)
      amberLight = Color(0xFFFCF1DC)
      ink = Color(0xFF102F49)
      mute = Color(0xFF687A7D)
      line = Color(0xFFD2E3E1)
      background = Color(0xFFEAF7F5)
      card = Color(0xFFFFFFFF)
      disabled = Color(0xFFE4ECEC)
      disabledText = Color(0xFF8FA0A3)
      onPrimary = Color.White
    }
  }
}
