/*
 * Shows the email sign-in screen as a navigation destination and turns a successful login into a
 * signed-in session. The screen reports a token and patient id through onLogin, and signIn writes
 * them into the shared Compose states at once. It then passes them, with the store, API and
 * controller, to completeSignIn in a coroutine. The other callbacks only open password recovery or
 * registration, or pop back.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.EmailLoginScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmailLoginRoute(
    private val api: SehatApi,
    private val language: String?,
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val nav: NavHostController,
    private val darkTheme: Boolean,
    private val uidState: MutableState<String?>,
    private val patientIdState: MutableState<String?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        EmailLoginScreen(api = api, language = language, darkTheme = darkTheme,
            onLogin = { newToken, pid ->
                signIn(newToken, pid)
            },
            onForgotPassword = { nav.navigate("p02_forgot_password") },
            onRegister = { nav.navigate("p03_register") },
            onBack = { nav.popBackStack() })
    }

    /**
     * The states are set synchronously, so the UI sees the new values before the launched
     * coroutine runs.
     */
    private fun signIn(newToken: String, pid: String) {
        uidState.value = newToken
        patientIdState.value = pid
        scope.launch {
            completeSignIn(store, newToken, pid, api, nav)
        }
    }
}
