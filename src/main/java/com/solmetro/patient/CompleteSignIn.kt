package com.solmetro.patient

import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.push.MedDoseAlarms
import com.solmetro.patient.push.PatientAlertPoll

/**
 * Sign-in: starts care-alert polling for the account, stores the session as boot does, and arms
 * the dose alarms of the account's plans (the start and resume syncs need the uid this stores).
 */
internal suspend fun completeSignIn(store: SessionStore, token: String, pid: String, api: SehatApi, nav: NavHostController) {
    val context = nav.context.applicationContext
    PatientAlertPoll.rememberUid(context, token)
    restoreSession(store, token, pid, api, nav)
    try {
        MedDoseAlarms.syncFromPlans(context, api.medPlans(token), token)
    } catch (_: Exception) {
        // Without the network the next start or resume sync arms them.
    }
}
