/*
 * Renders the language picker as a navigation destination and, for each picked code, launches
 * changeLanguage on the shared coroutine scope so the click handler never suspends.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.LanguageScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LanguageComposable(
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val api: SehatApi,
    private val nav: NavHostController,
    private val uidState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Read during composition, so each onPick lambda captures the uid current at that
        // recomposition, which may be null.
        val u = uidState.value
        LanguageScreen(onPick = { code -> scope.launch { changeLanguage(store, code, u, api, nav) } })
    }
}
