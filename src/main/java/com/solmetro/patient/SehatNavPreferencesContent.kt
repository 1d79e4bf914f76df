/*
 * Shows the preferences screen for a given user id, with the shared api and a back action.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.PreferencesScreen

internal class SehatNavPreferencesContent(
    private val api: SehatApi,
    private val nav: NavHostController
) : @Composable (String) -> Unit {

    @Composable
    override fun invoke(uid: String) {
        // Remembered per nav controller, so recompositions reuse one callback that pops the back
        // stack.
        val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }

        PreferencesScreen(
            api = api,
            uid = uid,
            onBack = onBack
        )
    }
}
