/*
 * Shows the care notes screen for the given user id and gives it a back action that pops the
 * navigation back stack.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.CareNotesScreen

internal class SehatNavCareNotesContent(
    private val api: SehatApi,
    private val controller: NavHostController,
) {
    @Composable
    operator fun invoke(u: String) {
        // The lambda is remembered per controller, so recompositions hand the screen the same
        // callback instance.
        val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
        CareNotesScreen(api, u, onBack)
    }
}
