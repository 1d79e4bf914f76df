package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.ReportsScreen

/** Reports screen for the signed-in user [u], in the given language. */
internal fun SehatNavReportsRouteContent(
    api: SehatApi,
    language: String,
    nav: NavHostController
): @Composable (String) -> Unit = { u ->
    ReportsScreen(api, u, language, { nav.popBackStack() })
}
