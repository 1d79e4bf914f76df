/*
 * Shows the schedule-mode thread with one staff member, taken from the staffId navigation
 * argument, once RequireSession supplies a session uid. On each composition, invoke reads the
 * argument and the current uid. It writes restored session values back into the shared states, and
 * back pops the navigation stack.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.CareThreadMode
import com.solmetro.patient.ui.screens.ScheduleChatThreadScreen

internal class ScheduleChatThreadRouteContent(
    private val store: SessionStore,
    private val uidState: MutableState<String?>,
    private val sessionPatientIdState: MutableState<String?>,
    private val api: SehatApi,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the argument bundle or the key is missing, staffId becomes an empty string, which is
        // passed on unchanged with no check here.
        val staffId = backStackEntry.arguments?.getString("staffId") ?: ""
        // Restoring sets uid and patient id in the same callback so the shared states stay
        // consistent. The thread screen receives only the uid that RequireSession passes.
        RequireSession(
            uid = uidState.value,
            store = store,
            onRestored = { uid, patientId -> uidState.value = uid; sessionPatientIdState.value = patientId },
        ) { uid ->
            ScheduleChatThreadScreen(
                api = api,
                uid = uid,
                staffId = staffId,
                onBack = { nav.popBackStack() },
                mode = CareThreadMode.SCHEDULE,
            )
        }
    }
}
