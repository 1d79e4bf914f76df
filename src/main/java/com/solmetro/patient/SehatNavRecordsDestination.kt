/*
 * Shows the records screen behind a session check. invoke passes RequireSession the current uid,
 * the session store and a callback that writes the uid and patient id into the holders supplied at
 * construction. RecordsScreen gets the uid from RequireSession's content lambda, and its back
 * action pops the nav stack.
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

/** Records destination, shown once a session is present. */
class SehatNavRecordsDestination(
    private val store: SessionStore,
    private val uidState: MutableState<String?>,
    private val patientIdState: MutableState<String?>,
    private val api: SehatApi,
    private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Stores the uid and patient id once a session is established.
    val onSession = remember {
      { restoredUid: String, restoredPatientId: String? ->
        uidState.value = restoredUid
        // The patient id may be null here, while the uid is always non-null.
        patientIdState.value = restoredPatientId
      }
    }
    RequireSession(uidState.value, store, onSession) { u ->
      RecordsScreen(api, u, { nav.popBackStack() })
    }
  }
}
