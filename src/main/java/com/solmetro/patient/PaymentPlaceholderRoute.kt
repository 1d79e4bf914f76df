/*
 * Shows the payment placeholder screen for the last placed order, but only once a session user id
 * is available. When RequireSession reports a restored session through onRestored, the uid and
 * patient id are written back into the shared MutableState holders before the screen renders.
 */
package com.solmetro.patient

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.PaymentPlaceholderScreen

/** Payment placeholder for the last placed order, shown behind a session check. */
internal class PaymentPlaceholderRoute(
    private val store: SessionStore,
    private val uid: MutableState<String?>,
    private val patientId: MutableState<String?>,
    private val api: SehatApi,
    private val nav: NavHostController,
    private val lastOrderId: MutableState<String?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * The scope and back stack entry are ignored; every input comes from state passed into the
     * constructor.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The callbacks are wrapped in remember(nav) so the same lambdas survive recomposition
        // while nav is unchanged. popUpTo without inclusive keeps the dashboard on the stack, so
        // Back from orders returns there and not to payment.
        RequireSession(
            uid = uid.value, store = store,
            onRestored = { restoredUid, pid -> uid.value = restoredUid; patientId.value = pid },
        ) { currentUid ->
            PaymentPlaceholderScreen(
                api = api,
                uid = currentUid,
                orderId = lastOrderId.value,
                onBack = remember(nav) { { nav.popBackStack() } },
                onViewOrders = remember(nav) { { nav.navigate("p15_orders") { popUpTo("p04_dashboard") } } },
            )
        }
    }
}
