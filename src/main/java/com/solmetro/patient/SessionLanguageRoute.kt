package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.LanguageScreenContent

/** Language route; its content is shown only once a session is resolved. */
internal class SessionLanguageRoute(
    private val store: SessionStore,
    private val uidState: MutableState<String?>,
    private val patientIdState: MutableState<String?>,
    private val api: SehatApi,
    private val language: String,
    private val nav: NavHostController,
) {
    /**
     * Route arguments are unused; content depends only on the shared session states.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the state here makes this route recompose when onRestored writes the resolved
        // uid.
        val uid = uidState.value
        // Both states are written on resolve so other routes sharing them see the same session.
        RequireSession(
            uid = uid,
            store = store,
            onRestored = { resolvedUid, resolvedPatient ->
                uidState.value = resolvedUid
                patientIdState.value = resolvedPatient
            },
        ) { u ->
            LanguageScreenContent(api = api, uid = u, language = language, nav = nav)
        }
    }
}
