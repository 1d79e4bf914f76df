/*
 * Holds screen parameters, and each invoke forwards them with the received Composer and Int to
 * screensContent39.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.Composer

import com.solmetro.patient.data.SehatApi

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class ScreensLambda39(
    val api: SehatApi,
    val text: String,
    val label: String,
    val onBack: Function0<Any?>,
    val onRetry: Function0<Any?>,
    val count: Int,
    val limit: Int) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        // Throws ClassCastException for a non-Composer first argument or a non-Int second
        // argument.
        return screensContent39(api, text, label, onBack, onRetry, count, limit, p1 as Composer, p2 as Int)
    }
}
