/*
 * Shows the payment placeholder with the last order id read from shared state, offering back
 * navigation or a jump to the orders list.
 */
package com.solmetro.patient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.screens.PaymentPlaceholderScreen

@Composable
internal fun PaymentPlaceholderContent(
    firebaseUid: String,
    api: SehatApi,
    nav: NavHostController,
    lastOrderIdState: MutableState<String?>,
) {
    // May be null; reading it recomposes this screen when the id changes.
    val lastOrderId = lastOrderIdState.value
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // Go to the orders list, dropping everything above the dashboard.
    val onOrders: () -> Unit = remember(nav) {
        { nav.navigate("p15_orders") { popUpTo("p04_dashboard") } }
    }
    // Both callbacks are remembered per nav, so the screen receives stable lambdas.
    PaymentPlaceholderScreen(
        api,
        firebaseUid,
        lastOrderId,
        onBack,
        onOrders,
    )
}
