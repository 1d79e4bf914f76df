/*
 * Returns the destination content for this route: it hands the current uid and the store to
 * RequireSession, and inside it renders PersonalizedShellScreen for the uid it yields, with back
 * popping the nav stack.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.PersonalizedShellScreen

/** Personalized shell screen, shown only once a session exists. */
internal fun SehatNavPersonalizedRoute(
    store: SessionStore,
    uidState: MutableState<String?>,
    patientIdState: MutableState<String?>,
    api: SehatApi,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    RequireSession(
        uidState.value,
        store,
        { uid, pid ->
            uidState.value = uid
            // Both shared states are set in one callback, so the caller and its other routes read
            // the uid and patient id from the same session result.
            patientIdState.value = pid
        }
    ) { u ->
        PersonalizedShellScreen(api, u, { nav.popBackStack() })
    }
}
