/*
 * Parses the glucose text field and posts it with its context label; blank or non-numeric input
 * throws before any request.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi

/** Persist a glucose reading from inputs. */
internal suspend fun postGlucoseReading(
    api: SehatApi,
    uid: String,
    glucose: MutableState<String>,
    glucoseCtx: MutableState<String>,
) {
    val g = glucose.value.trim().toDouble()
    api.postGlucose(uid, g, glucoseCtx.value)
}
