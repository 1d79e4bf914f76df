/*
 * Holds screen parameters in its constructor, and each invoke forwards them, along with the
 * Composer and Int it receives, to screensContent13.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.runtime.Composer

import com.solmetro.patient.data.SehatApi

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class ScreensLambda13(
    val api: SehatApi,
    val text: String,
    val onResult: Function1<Any?, Any?>,
    val onBack: Function0<Any?>,
    val enabled: Boolean,
    val onAction: Function0<Any?>,
    val count: Int,
    val limit: Int) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        // Throws ClassCastException unless the first argument is a Composer and the second an Int.
        return screensContent13(api, text, onResult, onBack, enabled, onAction, count, limit, p1 as Composer, p2 as Int)
    }
}
