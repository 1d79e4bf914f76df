package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

@Composable
fun SehatNavAssignedCarersDestination(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    store: SessionStore,
    uid: MutableState<String?>,
    patientId: MutableState<String?>,
    api: SehatApi,
    nav: NavHostController,
) {
    // Reading uid.value in composition recomposes this route when uid changes.
    // Both states are written in one callback; the content uses u.
    RequireSession(uid.value, store, { u: String, id: String? -> uid.value = u; patientId.value = id }) { u ->
        SehatNavAssignedCarersContent(api, nav, u)
    }
}
