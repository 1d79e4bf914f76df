/*
 * Wires the checkup screen to the API, the given uid and a back action that pops the navigation
 * stack.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.CheckupScreen

@Composable
internal fun CheckupScreenContent(
    firebaseUid: String,
    api: SehatApi,
    nav: NavHostController,
) {
    // Rebuilt only when nav changes; the Boolean from popBackStack is discarded.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    CheckupScreen(
        api,
        firebaseUid,
        onBack,
    )
}
