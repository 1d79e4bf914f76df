/*
 * Saves the chosen language locally first, then sends it to the server for user u, ignoring any
 * server failure.
 */
package com.solmetro.patient

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

internal suspend fun setLanguageAndSync(
    store: SessionStore,
    code: String,
    api: SehatApi,
    u: String
) {
    store.setLanguage(code)

    try {
        api.setLanguage(u, code)
    } catch (_: Exception) {}
}
