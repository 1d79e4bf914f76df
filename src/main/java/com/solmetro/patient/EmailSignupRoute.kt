/*
 * Shows the email signup screen as a navigation destination and signs the new account in on
 * submit. The token and patient id go into the shared Compose states first. A coroutine then saves
 * them with setAuth, registers the token with PatientAlertPoll and opens language selection with
 * the back stack cleared.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.push.PatientAlertPoll
import com.solmetro.patient.ui.screens.EmailSignupScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmailSignupRoute(
    private val api: SehatApi,
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val nav: NavHostController,
    private val darkTheme: Boolean,
    private val uidState: MutableState<String?>,
    private val patientIdState: MutableState<String?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Fixed to English because the language is chosen only after signup, on the next route.
        val lang = "en"
        EmailSignupScreen(api = api, language = lang, darkTheme = darkTheme,
            onSubmit = { newToken, pid ->
                uidState.value = newToken
                patientIdState.value = pid
                scope.launch {
                    store.setAuth(newToken, pid)
                    // A new account is signed in too: care-alert polling starts for it.
                    PatientAlertPoll.rememberUid(nav.context.applicationContext, newToken)
                    nav.navigate("p01_language_after_signup") {
                        // Popping up to and including destination id 0 empties the back stack, so
                        // Back cannot return to the signup screens.
                        popUpTo(0) { inclusive = true }
                    }
                }
            },
            onBack = { nav.popBackStack() })
    }
}
