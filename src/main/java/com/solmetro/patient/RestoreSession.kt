package com.solmetro.patient

import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

/** Saves the session, applies the account's preferred language when it can
 *  be fetched, then goes straight to the dashboard. A failed fetch never
 *  blocks getting into the app. */
internal suspend fun restoreSession(store: SessionStore, token: String, pid: String?, api: SehatApi, nav: NavHostController) {
    store.setAuth(token, pid)
    // Any failure here is ignored, so navigation still happens with auth already saved.
    try {
        val me = api.me(token)
        // Only ur or en is applied; anything else leaves the language unchanged.
        me.optJSONObject("preferences")?.optString("preferredLanguage")?.let { if (it == "ur" || it == "en") store.setLanguage(it) }
    } catch (e: Exception) {
    }
    nav.navigate("p04_dashboard") { popUpTo(0) { inclusive = true } }
}
