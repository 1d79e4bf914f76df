/*
 * Builds the patient app's navigation graph and the session gating around it. SehatNav keeps the
 * signed-in uid, patient id, last placed order id and a boot flag in remembered state, fills the
 * uid and patient id from SessionStore flows, and passes these holders to the route content.
 * RequireSession wraps several routes: it shows a spinner until a non-blank uid exists and tries
 * to restore one from the store whenever the uid changes. UpdateDialog shows an available update
 * with its notes and download status, and toggleTheme writes the inverted theme flag to the store
 * in a coroutine.
 */
package com.solmetro.patient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.solmetro.patient.data.AppUpdateInfo
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.data.UpdateProgress
import com.solmetro.patient.ui.screens.CareThreadMode
import com.solmetro.patient.ui.screens.CartScreen
import com.solmetro.patient.ui.screens.ScheduleChatListScreen
import com.solmetro.patient.ui.screens.ShopScreen
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
internal fun UpdateDialog(
    info: AppUpdateInfo,
    progress: UpdateProgress?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !busy) { Text(stringResource(R.string.update_now)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.update_later)) }
        },
        title = { Text(stringResource(R.string.update_available_title)) },
        text = {
            val body = stringResource(R.string.update_available_body, info.versionName)
            val status = when (val p = progress) {
                is UpdateProgress.Downloading ->
                    if (p.percent >= 0) stringResource(R.string.update_downloading, p.percent)
                    else stringResource(R.string.update_downloading, 0)
                is UpdateProgress.ReadyToInstall -> stringResource(R.string.update_install_prompt)
                is UpdateProgress.Failed -> stringResource(R.string.update_failed, p.message)
                null -> ""
            }
            Text(
                buildString {
                    append(body)
                    if (info.notes.isNotBlank()) {
                        append("\n\n")
                        append(info.notes)
                    }
                    if (status.isNotBlank()) {
                        append("\n\n")
                        append(status)
                    }
                },
            )
        },
    )
}

@Composable
internal fun RequireSession(
    uid: String?,
    store: SessionStore,
    onRestored: (String, String?) -> Unit,
    content: @Composable (String) -> Unit,
) {
    // This effect is keyed on uid, so it reruns each time uid changes. It reads only the first
    // value of each store flow. It calls onRestored only when the stored uid is non-blank, and the
    // patient id it passes may be null. If the store holds no uid, the spinner stays up until uid
    // is set some other way.
    LaunchedEffect(uid) {
        if (uid.isNullOrBlank()) {
            val stored = store.firebaseUid.first()
            val pid = store.patientId.first()
            if (!stored.isNullOrBlank()) onRestored(stored, pid)
        }
    }
    if (uid.isNullOrBlank()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(SehatColors.background),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = SehatColors.green)
        }
        // The early return means content is never invoked with a null or blank uid, so its String
        // argument is always non-blank.
        return
    }
    content(uid)
}

@Composable
internal fun SehatNav(
    store: SessionStore,
    api: SehatApi,
    language: String,
    darkTheme: Boolean,
    pendingOpenRoute: String?,
    onPendingOpenRouteConsumed: () -> Unit,
    onManualUpdateCheck: suspend () -> AppUpdateInfo?,
    onUpdateFound: (AppUpdateInfo?) -> Unit,
) {
    // The remembered holders survive recomposition. They are passed to destinations as
    // MutableState objects, so a destination can write them directly as well as read them.
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val appContext = LocalContext.current.applicationContext
    val uid = remember { mutableStateOf<String?>(null) }
    val patientId = remember { mutableStateOf<String?>(null) }
    val lastPlacedOrderId = remember { mutableStateOf<String?>(null) }
    val atBoot = remember { mutableStateOf(true) }

    // Both flows start as null. The first composition therefore sees no stored session until the
    // store emits.
    val storedUid by store.firebaseUid.collectAsState(initial = null)
    val storedPatientId by store.patientId.collectAsState(initial = null)

    // The stored values are copied only while the in-memory uid is blank. This keeps a later store
    // emission from overwriting a uid already set in memory, and it copies the patient id together
    // with the uid.
    LaunchedEffect(storedUid, storedPatientId) {
        if (!storedUid.isNullOrBlank() && uid.value.isNullOrBlank()) {
            uid.value = storedUid
            patientId.value = storedPatientId
        }
    }

    // The pending route is handled only after the boot flag is false and a uid exists. Keying on
    // all three values lets the effect retry when either condition changes. An unknown route
    // string navigates nowhere but is still reported as consumed.
    LaunchedEffect(pendingOpenRoute, uid.value, atBoot.value) {
        if (pendingOpenRoute != null && !atBoot.value && !uid.value.isNullOrBlank()) {
            when (pendingOpenRoute) {
                "meds" -> nav.navigate("p08_med_log")
                "schedule_chat" -> nav.navigate("p09d_schedule_chat")
                "care_chat" -> nav.navigate("p09f_care_chat")
            }
            onPendingOpenRouteConsumed()
        }
    }

    // Pages gated here by RequireSession share one way of taking a restored session.
    val onRestored = { u: String, p: String? -> uid.value = u; patientId.value = p }
    // Every launch starts at the boot route, whatever pending route was requested.
    NavHost(navController = nav, startDestination = "p00_boot") {
        composable("p00_boot") {
            BootPage(store, api, nav, uid, patientId, atBoot)
        }
        composable("p02_auth_home") { SehatNavAuthHomeContent(nav, darkTheme, scope, store, onManualUpdateCheck, onUpdateFound)(this, it) }
        composable("p02_signin") {
            EmailLoginRoute(api, language, scope, store, nav, darkTheme, uid, patientId)(this, it)
        }
        composable("p02_forgot_password") { ForgotPasswordRoute(api, nav)(this, it) }
        composable("p03_register") {
            EmailSignupRoute(api, scope, store, nav, darkTheme, uid, patientId)(this, it)
        }
        composable("p01_language_after_signup") {
            LanguageComposable(scope, store, api, nav, uid)(this, it)
        }
        composable("p01_language") { SessionLanguageRoute(store, uid, patientId, api, language, nav)(this, it) }
        composable("p04_dashboard") {
            SehatNavDashboardDestination(store, uid, patientId, api, nav, scope, appContext, darkTheme)(this, it)
        }
        composable("p11_stock") {
            RequireSession(uid.value, store, onRestored) { StockComposable(api, nav)(it) }
        }
        composable("p12_shop") {
            RequireSession(uid.value, store, onRestored) {
                ShopScreen(api, it, language, { nav.popBackStack() }, { nav.navigate("p13_cart") })
            }
        }
        composable("p13_cart") {
            RequireSession(uid.value, store, onRestored) {
                // The order id is written to the shared holder before navigating, so the payment
                // route, which receives that holder, can read the order just placed.
                CartScreen(api, it, { nav.popBackStack() }) { orderId ->
                    lastPlacedOrderId.value = orderId
                    nav.navigate("p14_payment")
                }
            }
        }
        composable("p14_payment") { PaymentRoute(store, uid, patientId, api, nav, lastPlacedOrderId) }
        composable("p15_orders") { OrdersRoute(store, uid, patientId, api, language, nav) }
        composable("p05_checkup") { CheckupRoute(store, uid, patientId, api, nav) }
        composable("p06_records") { SehatNavRecordsDestination(store, uid, patientId, api, nav)(this, it) }
        composable("p08_med_log") { SehatNavMedicationsDestination(store, uid, patientId, api, nav)(this, it) }
        composable("p09_guidance") { SehatNavGuidanceDestination(store, uid, patientId, api, nav)(this, it) }
        composable("p09b_care_notes") { SehatNavCareNotesDestination(this, it, store, uid, patientId, api, nav) }
        composable("p09c_assigned_carers") { SehatNavAssignedCarersDestination(this, it, store, uid, patientId, api, nav) }
        composable("p09d_schedule_chat") {
            RequireSession(uid.value, store, onRestored) {
                // The second argument of onOpen is ignored. The id fills the {staffId} segment of
                // the thread route.
                ScheduleChatListScreen(api = api, uid = it, onOpen = { id, _ -> nav.navigate("p09e_schedule_chat_thread/$id") },
                    onBack = { nav.popBackStack() }, mode = CareThreadMode.SCHEDULE)
            }
        }
        // Here the route's content is built by a function and passed as the content parameter, not
        // as a trailing lambda.
        composable("p09e_schedule_chat_thread/{staffId}", content = SehatNavScheduleChatThreadRoute(store, uid, patientId, api, nav))
        composable("p09f_care_chat") { ChatThreadRouteContent(store, uid, patientId, api, nav)(this, it) }
        composable("p09g_care_chat_thread/{staffId}", content = SehatNavCareChatThreadRoute(store, uid, patientId, api, nav))
        composable("p10_personalized", content = SehatNavPersonalizedRoute(store, uid, patientId, api, nav))
        composable("p16_reports") { SehatNavReportsSession(store, uid, patientId, api, language, nav)(this, it) }
        composable("p17_preferences") { SehatNavPreferencesSession(store, uid, patientId, api, nav)(this, it) }
        composable("p18_profile") {
            ProfileDestination(store, uid, patientId, api, scope, onManualUpdateCheck, onUpdateFound, appContext, nav)
        }
    }
}

/**
 * The new value is the inverse of the darkTheme passed in. A caller holding a stale value would
 * write the same theme again instead of toggling it.
 */
internal fun toggleTheme(scope: CoroutineScope, store: SessionStore, darkTheme: Boolean) {
    scope.launch { store.setDarkTheme(!darkTheme) }
}
