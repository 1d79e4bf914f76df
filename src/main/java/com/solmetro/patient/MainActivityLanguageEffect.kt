/*
 * Hands the current language value from Compose state to applyLocale.
 */
package com.solmetro.patient

import androidx.compose.runtime.State

internal fun MainActivity.applyLanguage(language: State<String>) {
    applyLocale(language.value)
}
