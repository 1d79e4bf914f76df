package com.solmetro.patient

import androidx.navigation.NavHostController

/**
 * Sets auth state and navigates to language selection after
 * successful signup.
 *
 * Handles the signup-specific flow where the user needs to
 * choose a language before proceeding.
 *
 * @param store Session store for persisting auth data
 * @param authUid Auth UID from signup
 * @param patientId Patient ID from signup
 * @param nav NavController for navigation
 */
internal suspend fun completeSignupAndNavigate(
    store: com.solmetro.patient.data.SessionStore,
    authUid: String,
    patientId: String,
    nav: NavHostController,
) {
    // Auth is stored before navigating, so the session already holds both IDs when language
    // selection opens; popUpTo(0) inclusive then empties the whole back stack.
    store.setAuth(authUid, patientId)

    // Navigate to language selection
    nav.navigate("p01_language_after_signup") {
        // Clear auth flow from back stack
        popUpTo(0) { inclusive = true }
    }
}
