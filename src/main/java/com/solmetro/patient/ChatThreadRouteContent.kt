/*
 * Shows the chat-mode list of care contacts for a navigation destination, but only after
 * RequireSession provides a session uid. The class holds the session store, two session states
 * shared with its creator, the API client and the nav controller. On each composition, invoke
 * reads uidState, passes it to RequireSession and gives the resolved uid to
 * ScheduleChatListScreen. Picking a contact navigates to a thread route for that staff id, and
 * back pops the stack.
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
import com.solmetro.patient.ui.screens.ScheduleChatListScreen

/**
 * The two MutableState holders are passed in, so writes made here reach everyone else holding
 * them.
 */
internal class ChatThreadRouteContent(
    private val store: SessionStore,
    private val uidState: MutableState<String?>,
    private val sessionPatientIdState: MutableState<String?>,
    private val api: SehatApi,
    private val nav: NavHostController,
) {
    /**
     * Neither parameter is read. The staff id from onOpen is put straight into the route path, and
     * onOpen's second argument is ignored.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // The list renders only inside RequireSession with the uid it supplies. onRestored
        // writes uid and patient id together so both shared states stay in step.
        RequireSession(
            uid = uidState.value,
            store = store,
            onRestored = { uid, patientId -> uidState.value = uid; sessionPatientIdState.value = patientId },
        ) { uid ->
            ScheduleChatListScreen(
                api = api,
                uid = uid,
                onOpen = { staffId, _ -> nav.navigate("p09g_care_chat_thread/$staffId") },
                onBack = { nav.popBackStack() },
                mode = CareThreadMode.CHAT,
            )
        }
    }
}
