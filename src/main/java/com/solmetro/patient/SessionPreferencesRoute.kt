/*
 * Shows the preferences screen only after RequireSession has a session. The route reads the uid
 * from shared state and passes it to RequireSession with the store. Any uid and patient id that
 * get restored are written back to the shared states. The screen receives the API and the resolved
 * uid, and its callback pops the back stack.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.PreferencesScreen

internal class SessionPreferencesRoute(
    private val store: SessionStore,
    private val uidState: MutableState<String?>,
    private val patientIdState: MutableState<String?>,
    private val api: SehatApi,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the state here makes the route recompose once the restore callback writes a uid.
        val uid = uidState.value
        RequireSession(uid, store, { u, p ->
            uidState.value = u
            patientIdState.value = p
        }) { u ->
            PreferencesScreen(api = api, uid = u) { nav.popBackStack() }
        }
    }
}
