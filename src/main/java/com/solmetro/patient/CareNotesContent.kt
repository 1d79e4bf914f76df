/*
 * Invoking an instance with a uid draws CareNotesScreen using the shared api, and that screen's
 * back action pops the nav stack.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.CareNotesScreen

class CareNotesContent(
    private val api: SehatApi,
    private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(u: String) {
    CareNotesScreen(api, u, { nav.popBackStack() })
  }
}
