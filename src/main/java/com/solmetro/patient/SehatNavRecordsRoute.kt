/*
 * Records destination that wraps RecordsScreen in RequireSession, handing it the current uid, the
 * session store and a callback that stores a restored uid and patient id in the caller's
 * MutableState fields, with a back action that pops the stack.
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
import com.solmetro.patient.ui.screens.RecordsScreen

internal class SehatNavRecordsRoute(
    private val store: SessionStore,
    private val uid: MutableState<String?>,
    private val patientId: MutableState<String?>,
    private val api: SehatApi,
    private val controller: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // uid.value is read during composition, so a change to that state recomposes this route
        // with the new value.
        RequireSession(
            uid.value,
            store,
            { restoredUid, restoredPatientId ->
                uid.value = restoredUid
                patientId.value = restoredPatientId
            },
        ) { u ->
        val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
        // The back callback is remembered per controller, so the screen gets a stable lambda
        // across recompositions.
        RecordsScreen(api, u, onBack)
        }
    }
}
