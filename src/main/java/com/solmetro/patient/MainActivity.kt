/*
 * Hosts the Compose screen and wires its shared inputs: a route string taken from the launching
 * intent, one session store, one API client, and the stored language and dark-theme settings.
 * Those settings are collected as state, so the theme and the content follow them. A language
 * change reapplies the locale through applyLanguage and then applyLocale. New intents write to the
 * same route state, so a running activity picks up the route without being recreated.
 */
package com.solmetro.patient

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.theme.SehatTheme
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Null means no route was requested. onCreate and onNewIntent write it, and the content reads
     * it.
     */
    internal val openRouteState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openRouteState.value = intent?.getStringExtra("sehat_open_route")
        val store = SessionStore(applicationContext)
        val api = SehatApi()
        setContent {
            // remember keeps the same flow across recompositions. The value starts as "en", or
            // false for the theme, until the store emits.
            val language = remember { store.language }.collectAsState(initial = "en")
            val darkTheme = remember { store.darkTheme }.collectAsState(initial = false)
            // Keyed on the language value, so it runs once at first composition and again only
            // when the language changes.
            LaunchedEffect(language.value) {
                applyLanguage(language)
            }
            SehatTheme(darkTheme = darkTheme.value) {
                MainActivityContent(this, api, store, language, darkTheme, openRouteState)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of intent see this one.
        setIntent(intent)
        openRouteState.value = intent.getStringExtra("sehat_open_route")
    }

    @Suppress("DEPRECATION")
    fun applyLocale(language: String) {
        // Any value other than "ur" falls back to English, so "fr" gives English.
        val locale = if (language == "ur") Locale("ur") else Locale.ENGLISH
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
        // The new direction is also set on the existing window view, so Urdu lays out right to
        // left.
        window.decorView.layoutDirection = config.layoutDirection
    }
}
