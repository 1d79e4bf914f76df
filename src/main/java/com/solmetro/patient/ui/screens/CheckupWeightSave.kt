package com.solmetro.patient.ui.screens

import androidx.compose.runtime.MutableState

import com.solmetro.patient.data.SehatApi

/** Persist a weight reading from input field. */
internal suspend fun postWeightReading(api: SehatApi, uid: String, weight: MutableState<String>) {
    // " 72.5 " gives 72.5; blank or non-numeric text throws.
    val w = weight.value.trim().toDouble()
    api.postWeight(uid, w)
}
