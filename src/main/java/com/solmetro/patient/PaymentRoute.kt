/*
 * Gates the payment placeholder behind RequireSession, storing any reported uid and patient id in
 * the shared states. It passes the last order id state through unchanged so the content reads it
 * itself.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

/** Payment placeholder destination, shown only once a session is available. */
@Composable
internal fun PaymentRoute(
    store: SessionStore,
    uidState: MutableState<String?>,
    patientIdState: MutableState<String?>,
    api: SehatApi,
    nav: NavHostController,
    lastOrderIdState: MutableState<String?>,
) {
    // Reading the value ties recomposition to uid changes.
    val uid = uidState.value
    val onSession: (String, String?) -> Unit = remember {
        { newUid, newPatientId -> uidState.value = newUid; patientIdState.value = newPatientId }
    }
    // The content receives the state object, not its current value.
    RequireSession(uid, store, onSession) { firebaseUid ->
        PaymentPlaceholderContent(firebaseUid, api, nav, lastOrderIdState)
    }
}
