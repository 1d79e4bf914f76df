/*
 * Passes the stored uid, the store and a state-writing callback to RequireSession, which hands its
 * content a uid for the checkup screen.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

/** Checkup destination, shown only once a session is available. */
@Composable
internal fun CheckupRoute(
    store: SessionStore,
    uidState: MutableState<String?>,
    patientIdState: MutableState<String?>,
    api: SehatApi,
    nav: NavHostController,
) {
    // Reading .value subscribes this route, so a uid written by onSession recomposes it.
    val uid = uidState.value
    // Keyless remember keeps one callback instance across recompositions.
    val onSession: (String, String?) -> Unit = remember {
        { newUid, newPatientId -> uidState.value = newUid; patientIdState.value = newPatientId }
    }
    RequireSession(uid, store, onSession) { firebaseUid ->
        CheckupScreenContent(firebaseUid, api, nav)
    }
}
