/*
 * Requires a session before showing the profile screen, then builds the callbacks that screen
 * needs, each launching its work on the caller's scope. A restored session is written back into
 * the shared uid and patientId states.
 */
package com.solmetro.patient

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.AppUpdateInfo
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.ProfileScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Profile destination: requires a session, then hosts the profile screen
 *  with its own update check and sign-out. */
@Composable
internal fun AnimatedContentScope.ProfileDestination(
    store: SessionStore,
    uid: MutableState<String?>,
    patientId: MutableState<String?>,
    api: SehatApi,
    scope: CoroutineScope,
    onManualUpdateCheck: suspend () -> AppUpdateInfo?,
    onUpdateFound: (AppUpdateInfo?) -> Unit,
    appContext: Context,
    nav: NavHostController,
) {
    // With no keys, this lambda is created once and keeps writing to the same uid and patientId
    // holders it first captured.
    val onSession = remember {
        { restoredUid: String, restoredPatientId: String? -> uid.value = restoredUid; patientId.value = restoredPatientId }
    }
    RequireSession(uid.value, store, onSession) { u ->
        val onCodeSubmit = remember(store, api, u, scope) {
            { code: String -> scope.launch { DoctorOverlay.submitCode(store, code, api, u) }; Unit }
        }
        // The check's result is passed to onUpdateFound even when it is null.
        val onCheckForUpdates = remember(onManualUpdateCheck, onUpdateFound, scope) {
            { scope.launch { val info = onManualUpdateCheck(); onUpdateFound(info) }; Unit }
        }
        // uid and patientId are not keys because they are MutableState holders, which are read
        // when sign-out runs.
        val onSignOut = remember(store, scope, appContext, nav) {
            { scope.launch { signOutAndRoute(store, appContext, nav, uid, patientId) }; Unit }
        }
        // Unlike the remembered callbacks, onBack is rebuilt on every recomposition.
        ProfileScreen(api, u, onCodeSubmit, onCheckForUpdates, onSignOut, onBack = { nav.popBackStack() })
    }
}
