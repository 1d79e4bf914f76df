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
 * Chat thread with the staff member named by the `staffId` route argument.
 * Shown only once a session exists; the session callback stores the uid and patient id.
 */
internal fun SehatNavCareChatThreadRoute(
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
            // This callback writes the same pair of states as the schedule route. Other routes
            // that read these states see the restored session, and the route recomposes with
            // uidState.value no longer holding its earlier value.
            patientIdState.value = pid
        }
    ) { u ->
        ScheduleChatThreadScreen(
            api,
            u,
            staffId,
            { nav.popBackStack() },
            false,
            CareThreadMode.CHAT
        )
    }
}
