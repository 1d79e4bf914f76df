/*
 * Starts WhatsApp opt-in for the phone held in shared Compose state, storing any returned code in
 * waCode and reporting progress or failure through msg.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi

internal suspend fun startWaOptIn(
    api: SehatApi,
    uid: String,
    waPhone: MutableState<String>,
    waCode: MutableState<String>,
    msg: MutableState<String?>
) {
    try {
        val r = api.waOptIn(uid, waPhone.value, "en")
        // A blank code selects the message asking the user to enter the code.
        waCode.value = r.optString("mockVerifyCode")
        msg.value = if (waCode.value.isNotBlank()) "Code sent — enter below to verify" else "Opt-in started — enter verify code"
    } catch (e: Exception) {
        msg.value = e.message
    }
}
