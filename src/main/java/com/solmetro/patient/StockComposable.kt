/*
 * Shows the stock screen for a given uid; back pops the nav back stack.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.StockScreen

class StockComposable(private val api: SehatApi, private val nav: NavHostController) {
    @Composable
    operator fun invoke(u: String) {
        // u goes straight to StockScreen with no session check here.
        StockScreen(api = api, uid = u, onBack = { nav.popBackStack() })
    }
}
