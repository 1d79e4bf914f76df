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

/**
 * Schedule thread with the staff member named by the `staffId` route argument.
 * Shown only once a session exists; the session callback stores the uid and patient id.
 */
internal fun SehatNavScheduleChatThreadRoute(
    store: SessionStore,
    uidState: MutableState<String?>,
    patientIdState: MutableState<String?>,
    api: SehatApi,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val staffId = entry.arguments?.getString("staffId").orEmpty()
    RequireSession(
        uidState.value,
        store,
        { uid, pid ->
            uidState.value = uid
            // The patient id lands in caller-owned state shared by the other routes.
            // uidState.value is read in this composable, so setting uid recomposes the route and
            // passes the stored uid to RequireSession on the next pass.
            patientIdState.value = pid
        }
    ) { u ->
        ScheduleChatThreadScreen(
            api,
            u,
            staffId,
            { nav.popBackStack() },
            false,
            CareThreadMode.SCHEDULE
        )
    }
}
