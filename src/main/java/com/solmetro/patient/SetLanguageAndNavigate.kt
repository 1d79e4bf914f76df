/*
 * Saves the chosen language locally, sends it to the server when an id is given, then opens the
 * dashboard with the back stack cleared.
 */
package com.solmetro.patient

import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

internal suspend fun changeLanguage(
    store: SessionStore,
    code: String,
    u: String?,
    api: SehatApi,
    nav: NavHostController,
) {
    store.setLanguage(code)
    // With a null id only the local setting changes.
    if (u != null) {
        try {
            api.setLanguage(u, code)
        } catch (e: Exception) {
            // A failed server update does not block navigation
        }
    }
    nav.navigate("p04_dashboard") { popUpTo(0) { inclusive = true } }
}
