package com.solmetro.patient.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Mutable color tokens. [apply] switches every token between the light and the dark palette.
 * These are plain fields, so reading code sees a change only when it next runs.
 */
object SehatColors {

  /**
   * The starting values match the light branch of apply, so the light palette is in effect before
   * apply first runs.
   */
  var Green = Color(0xFF116466)
    private set
  var Emerald = Color(0xFF16A765)
    private set
  var GreenDark = Color(0xFF0C4F51)
    private set
  var GreenLight = Color(0xFFD5EFEB)
    private set
  var GreenXL = Color(0xFFEAF7F5)
    private set
  var Red = Color(0xFFC8323C)
    private set
  var RedDark = Color(0xFF9E232C)
    private set
  var RedLight = Color(0xFFFBE6E8)
    private set
  var Amber = Color(0xFFB7791F)
    private set
  var AmberLight = Color(0xFFFCF1DC)
    private set
  var Ink = Color(0xFF102F49)
    private set
  var Mute = Color(0xFF687A7D)
    private set
  var Line = Color(0xFFD2E3E1)
    private set
  var Background = Color(0xFFEAF7F5)
    private set
  var Card = Color(0xFFFFFFFF)
    private set
  var Disabled = Color(0xFFE4ECEC)
    private set
  var DisabledText = Color(0xFF8FA0A3)
    private set
  var OnPrimary = Color.White
    private set

  // Lower-case names read by the screens, with JVM names apart from the tokens'. The four without
  // a token of their own take the nearest.
  @get:JvmName("greenAlias") val green get() = Green
  @get:JvmName("greenDarkAlias") val greenDark get() = GreenDark
  @get:JvmName("greenDeepAlias") val greenDeep get() = GreenDark
  @get:JvmName("greenLightAlias") val greenLight get() = GreenLight
  @get:JvmName("emeraldAlias") val emerald get() = Emerald
  @get:JvmName("okAlias") val ok get() = Emerald
  @get:JvmName("redAlias") val red get() = Red
  @get:JvmName("redLightAlias") val redLight get() = RedLight
  @get:JvmName("inkAlias") val ink get() = Ink
  @get:JvmName("muteAlias") val mute get() = Mute
  @get:JvmName("muteDimAlias") val muteDim get() = Mute
  @get:JvmName("lineAlias") val line get() = Line
  @get:JvmName("backgroundAlias") val background get() = Background
  @get:JvmName("cardAlias") val card get() = Card
  @get:JvmName("onPrimaryAlias") val onPrimary get() = OnPrimary

  /**
   * Both branches must assign every token. A token left out keeps the other palette's value after
   * switching.
   */
  fun apply(dark: Boolean) {
    if (dark) {
      Green = Color(0xFF3DB8B0)
      Emerald = Color(0xFF3DDB8A)
      GreenDark = Color(0xFF2A8F89)
      GreenLight = Color(0xFF1A3A3C)
      GreenXL = Color(0xFF122A2C)
      Red = Color(0xFFFF6B73)
      RedDark = Color(0xFFE2555E)
      RedLight = Color(0xFF3A1C20)
      Amber = Color(0xFFE0A84A)
      AmberLight = Color(0xFF3A2E18)
      Ink = Color(0xFFE8F2F2) // primary text becomes near-white
      Mute = Color(0xFF9BB0B3)
      Line = Color(0xFF2C4548)
      Background = Color(0xFF0F1B1E)
      Card = Color(0xFF1A2C30)
      Disabled = Color(0xFF1C2E30)
      DisabledText = Color(0xFF7A9093)
      // Text on Green uses this token, so it must contrast with Green in each palette.
      OnPrimary = Color(0xFF06201F) // text on a green button flips to dark
      Line = Color(0xFF2A6B6E)
    } else {
      Green = Color(0xFF116466)
      Emerald = Color(0xFF16A765)
      GreenDark = Color(0xFF0C4F51)
      GreenLight = Color(0xFFD5EFEB)
      GreenXL = Color(0xFFEAF7F5)
      Red = Color(0xFFC8323C)
      RedDark = Color(0xFF9E232C)
      RedLight = Color(0xFFFBE6E8)
      Amber = Color(0xFFB7791F)
      AmberLight = Color(0xFFFCF1DC)
      Ink = Color(0xFF102F49)
      Mute = Color(0xFF687A7D)
      Line = Color(0xFFD2E3E1)
      Background = Color(0xFFEAF7F5)
      Card = Color(0xFFFFFFFF)
      Disabled = Color(0xFFE4ECEC)
      DisabledText = Color(0xFF8FA0A3)
      OnPrimary = Color.White
    }
  }
}
