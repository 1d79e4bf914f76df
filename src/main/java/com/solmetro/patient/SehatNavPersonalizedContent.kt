/*
 * Shows PersonalizedShellScreen for u; the trailing lambda passed to it pops nav's back stack when
 * invoked.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.PersonalizedShellScreen

@Composable
fun SehatNavPersonalizedContent(api: SehatApi, nav: NavHostController, u: String) {
    PersonalizedShellScreen(api, u) { nav.popBackStack() }
}
