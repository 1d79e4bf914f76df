/*
 * Shows the medications screen only through RequireSession, which receives the current uid, the
 * session store and a callback that writes a restored uid and patient id into the caller's shared
 * MutableState fields; the screen's back action pops the navigation stack.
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
import com.solmetro.patient.ui.screens.MedicationsScreen

internal class SehatNavMedicationsRoute(
    private val store: SessionStore,
    private val uid: MutableState<String?>,
    private val patientId: MutableState<String?>,
    private val api: SehatApi,
    private val controller: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        RequireSession(
            uid.value,
            store,
            { restoredUid, restoredPatientId ->
                uid.value = restoredUid
                // In this class patientId is only written, never read; the screen receives just
                // the api, the user id and the back action.
                patientId.value = restoredPatientId
            },
        ) { u ->
        val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
        // The screen gets u from RequireSession.
        MedicationsScreen(api, u, onBack)
        }
    }
}
