/*
 * Shows AssignedCarersScreen for u; the trailing lambda passed to it pops nav's back stack when
 * invoked.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.AssignedCarersScreen

@Composable
fun SehatNavAssignedCarersContent(api: SehatApi, nav: NavHostController, u: String) {
    AssignedCarersScreen(api, u) { nav.popBackStack() }
}
