/*
 * Guards the reports destination the same way: the current uid and the store go to RequireSession.
 * Restored ids are written back through the callback, and the content lambda builds the reports
 * content for the uid it receives, in the language fixed at construction.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

internal class SehatNavReportsSession(
    private val store: SessionStore,
    private val uidState: MutableState<String?>,
    private val patientIdState: MutableState<String?>,
    private val api: SehatApi,
    private val language: String,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading the state here subscribes this destination, so a restored uid triggers
        // recomposition.
        val uidValue = uidState.value
        // Created once and kept across recompositions; writes the restored uid and the nullable
        // patient id into the shared states.
        val onSessionReady = remember {
            { restoredUid: String, restoredPatientId: String? ->
                uidState.value = restoredUid
                patientIdState.value = restoredPatientId
            }
        }

        RequireSession(
            uid = uidValue,
            store = store,
            onRestored = onSessionReady,
            content = { SehatNavReportsContent(
                api = api,
                language = language,
                nav = nav
            )(it) }
        )
    }
}
