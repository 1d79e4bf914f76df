/*
 * Shows the password recovery screen. Its sign-in callback returns to the sign-in destination, and
 * its back callback pops one entry.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.ForgotPasswordScreen

internal class ForgotPasswordRoute(
    private val api: SehatApi,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        ForgotPasswordScreen(api = api,
            onSignIn = {
                nav.navigate("p02_signin") {
                    // Keeps p02_auth_home and drops everything above it, so Back from sign-in
                    // lands on the auth home rather than on this screen.
                    popUpTo("p02_auth_home") { inclusive = false }
                }
            },
            onBack = { nav.popBackStack() })
    }
}
