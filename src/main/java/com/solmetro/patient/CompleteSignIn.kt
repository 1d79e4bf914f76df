package com.solmetro.patient

import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.push.PatientAlertPoll

/** Sign-in: starts care-alert polling for the account, then stores the session as boot does. */
internal suspend fun completeSignIn(store: SessionStore, token: String, pid: String, api: SehatApi, nav: NavHostController) {
    PatientAlertPoll.rememberUid(nav.context.applicationContext, token)
    restoreSession(store, token, pid, api, nav)
}
