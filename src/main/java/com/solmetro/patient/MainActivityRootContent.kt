/*
 * Composes MainActivity's root: it collects the stored language and theme, re-applies the activity
 * locale on each language change, and passes both values and the activity's open-route state to
 * MainActivityContent inside SehatTheme.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.theme.SehatTheme

internal class MainActivityRootContent(
    private val store: SessionStore,
    private val activity: MainActivity,
    private val api: SehatApi,
) {
    @Composable
    operator fun invoke() {
        val lang by store.language.collectAsState(initial = "en")
        val dark by store.darkTheme.collectAsState(initial = false)
        val openRouteState = activity.openRouteState
        // Keyed on lang, so the locale is applied at first composition with the "en" placeholder
        // and again each time the store emits a different language.
        LaunchedEffect(lang) {
            activity.applyLocale(lang)
        }
        SehatTheme(darkTheme = dark) {
            MainActivityContent(activity, api, store, rememberUpdatedState(lang), rememberUpdatedState(dark), openRouteState)
        }
    }
}
