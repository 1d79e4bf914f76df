/*
 * Uses the same session gate as the checkup route and also forwards the language to the orders
 * content; session updates land in the shared uid and patient id states.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

/** Orders destination, shown only once a session is available. */
@Composable
internal fun OrdersRoute(
    store: SessionStore,
    uidState: MutableState<String?>,
    patientIdState: MutableState<String?>,
    api: SehatApi,
    language: String,
    nav: NavHostController,
) {
    // Read here so that a uid stored by onSession recomposes this route.
    val uid = uidState.value
    // With no keys, the same callback survives recompositions.
    val onSession: (String, String?) -> Unit = remember {
        { newUid, newPatientId -> uidState.value = newUid; patientIdState.value = newPatientId }
    }
    RequireSession(uid, store, onSession) { firebaseUid ->
        OrdersScreenContent(firebaseUid, api, language, nav)
    }
}
