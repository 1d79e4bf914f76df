/*
 * Renders the signed-out home destination and turns its buttons into navigation, theme and
 * update-check callbacks. The class is itself a navigation-destination composable, and the
 * animation scope and back-stack entry it receives go unused. Each callback is remembered against
 * the values it captures, so AuthHomeScreen keeps the same lambda across recompositions until one
 * of those inputs changes.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.AppUpdateInfo
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.AuthHomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Auth home: sign in, register, theme toggle and manual update check.
internal class SehatNavAuthHomeContent(
    private val nav: NavHostController,
    private val darkTheme: Boolean,
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val onManualUpdateCheck: suspend () -> AppUpdateInfo?,
    private val onUpdateFound: (AppUpdateInfo) -> Unit
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onSignInClick = remember(nav) { { nav.navigate("p02_signin") } }
        val onCreateProfileClick = remember(nav) { { nav.navigate("p03_register") } }
        // Keyed on darkTheme as well, so the toggle always acts on the theme value currently
        // shown.
        val onThemeToggleClick = remember(scope, store, darkTheme) {
            { toggleTheme(scope, store, darkTheme) }
        }
        val onManualUpdateCheckClick = remember(scope, onManualUpdateCheck, onUpdateFound) {
            {
                scope.launch {
                    // A null result means no update was found, so onUpdateFound runs only for a
                    // non-null AppUpdateInfo.
                    onManualUpdateCheck()?.let(onUpdateFound)
                }
                // Makes the lambda return Unit instead of the Job returned by launch, so its
                // inferred type is () -> Unit.
                Unit
            }
        }
        AuthHomeScreen(
            onSignInClick = onSignInClick,
            onCreateProfileClick = onCreateProfileClick,
            uiDarkTheme = darkTheme,
            onThemeToggle = onThemeToggleClick,
            onManualCheck = onManualUpdateCheckClick
        )
    }
}
