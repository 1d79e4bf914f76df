/*
 * Renders the dashboard behind a session guard and turns dashboard picks into navigation routes.
 * RequireSession gets the current uid and the session store and hands a uid to its content lambda,
 * which builds DashboardScreen, while the restored uid and patient id go into the shared
 * MutableState holders. Logout runs signOutAndRoute on the coroutine scope with both state
 * holders, and the theme toggle passes the current darkTheme flag to toggleTheme.
 */
package com.solmetro.patient

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.screens.DashboardScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * darkTheme is fixed at construction, so after a toggle the screen keeps the old flag until a new
 * instance is built with the updated value.
 */
class SehatNavDashboardDestination(
    private val store: SessionStore,
    private val uidState: MutableState<String?>,
    private val patientIdState: MutableState<String?>,
    private val api: SehatApi,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val darkTheme: Boolean,
) {
    /**
     * Each dashboard key maps to exactly one route string, and each navigate call pushes a new
     * back-stack entry, so picking the same key twice stacks two copies of that screen.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onRestored copies the bound uid and patient id back into shared state. Dashboard keys
        // missing from the when below do nothing.
        RequireSession(
            uid = uidState.value,
            store = store,
            onRestored = { u, pid ->
                uidState.value = u
                patientIdState.value = pid
            },
        ) { u ->
            DashboardScreen(
                api = api,
                uid = u,
                onPick = { dest ->
                    when (dest) {
                        "meds" -> nav.navigate("p08_med_log")
                        "records" -> nav.navigate("p06_records")
                        "checkup" -> nav.navigate("p05_checkup")
                        "reports" -> nav.navigate("p16_reports")
                        "guidance" -> nav.navigate("p09_guidance")
                        "care_notes" -> nav.navigate("p09b_care_notes")
                        "assigned_carers" -> nav.navigate("p09c_assigned_carers")
                        "personalized" -> nav.navigate("p10_personalized")
                        "stock" -> nav.navigate("p11_stock")
                        "shop" -> nav.navigate("p12_shop")
                        "cart" -> nav.navigate("p13_cart")
                        "profile" -> nav.navigate("p18_profile")
                        "preferences" -> nav.navigate("p17_preferences")
                        "orders" -> nav.navigate("p15_orders")
                    }
                },
                onLogout = { scope.launch { signOutAndRoute(store, appContext, nav, uidState, patientIdState) } },
                darkTheme = darkTheme,
                onToggleTheme = { toggleTheme(scope, store, darkTheme) },
            )
        }
    }
}
