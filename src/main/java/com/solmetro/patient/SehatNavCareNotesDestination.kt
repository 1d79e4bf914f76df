package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

@Composable
fun SehatNavCareNotesDestination(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    store: SessionStore,
    uid: MutableState<String?>,
    patientId: MutableState<String?>,
    api: SehatApi,
    nav: NavHostController,
) {
    // Reading uid.value here recomposes this route whenever uid changes.
    // The callback sets uid and patientId together; patientId may be set to null.
    RequireSession(uid.value, store, { u: String, id: String? -> uid.value = u; patientId.value = id }) { u ->
        SehatNavCareNotesContent(api, nav)(u)
    }
}
