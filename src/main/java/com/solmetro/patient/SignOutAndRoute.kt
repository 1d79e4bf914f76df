/*
 * Signs the user out by clearing the stored session and keeping alert polling on the previous uid,
 * if there was one. It then empties the shared uid and patient id states, resets dose alarms and
 * opens the auth home with the whole back stack removed.
 */
package com.solmetro.patient

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.push.MedDoseAlarms
import com.solmetro.patient.push.PatientAlertPoll

suspend fun signOutAndRoute(
    store: SessionStore,
    appContext: Context,
    nav: NavHostController,
    uidState: MutableState<String?>,
    patientIdState: MutableState<String?>,
) {
    // The uid is read before the store and states are cleared, since it is gone afterwards.
    val previousUid = uidState.value
    store.clear()
    if (!previousUid.isNullOrBlank()) {
        // The signed-out uid stays with polling; its alerts seen so far are kept.
        PatientAlertPoll.rememberUid(appContext, previousUid, seedSeen = false)
        PatientAlertPoll.scheduleNext(appContext)
    }
    uidState.value = null
    patientIdState.value = null
    MedDoseAlarms.clearUid(appContext)
    MedDoseAlarms.rescheduleAll(appContext)
    nav.navigate("p02_auth_home") {
        // Popping up to 0 inclusively leaves no earlier entry that back could return to.
        popUpTo(0) { inclusive = true }
    }
}
