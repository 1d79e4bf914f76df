/*
 * Applies the chosen language, passing an empty string when it is null.
 */
package com.solmetro.patient

import androidx.compose.runtime.State

fun applyLanguageLocale(activity: MainActivity, language: State<String?>) {
    activity.applyLocale(language.value.orEmpty())
}
