/*
 * Submits the phone and code from shared state for verification, then reports the test call's ok
 * flag or any exception message through msg.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.SehatApi

internal suspend fun verifyWhatsApp(
    api: SehatApi,
    uid: String,
    waPhone: MutableState<String>,
    waCode: MutableState<String>,
    msg: MutableState<String?>
) {
    try {
        api.waVerify(uid, waPhone.value, waCode.value)
        // Runs only if waVerify returned without throwing.
        val t = api.waTest(uid)
        msg.value = "WhatsApp verified · test ok=" + t.optBoolean("ok")
    } catch (e: Exception) {
        msg.value = e.message
    }
}
