/*
 * Builds the orders screen with the API, uid and language, plus back and shop navigation
 * callbacks.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.OrdersScreen

@Composable
internal fun OrdersScreenContent(
    firebaseUid: String,
    api: SehatApi,
    language: String,
    nav: NavHostController,
) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // Pushes the shop route on top of the orders entry, so going back from the shop returns here.
    val onShop: () -> Unit = remember(nav) { { nav.navigate("p12_shop") } }
    OrdersScreen(api, firebaseUid, language, onBack, onShop)
}
