package com.solmetro.patient

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

/**
 * Sync pref + best-effort server mirror.
 */
suspend fun setLanguageSession(
    store: SessionStore,
    code: String,
    api: SehatApi,
    uid: String,
) {
    // Saved locally first, so a failed server call never loses the choice.
    store.setLanguage(code)
    try {
        api.setLanguage(uid, code)
    } catch (e: Exception) {
        // Pref already persisted; ignore mirror failure.
    }
}
