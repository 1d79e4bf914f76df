/*
 * Shows a centred spinner while a one-time effect reads the saved uid from SessionStore: with none
 * it goes to auth home; otherwise it copies the uid and patient id into SehatNav's shared states
 * and calls restoreSession.
 */
package com.solmetro.patient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.flow.first

/**
 * Start destination: a saved session is restored and opens the dashboard, otherwise auth home
 * opens. Clearing atBoot afterwards lets a pending deep link be followed.
 */
@Composable
internal fun BootPage(
    store: SessionStore,
    api: SehatApi,
    nav: NavHostController,
    uid: MutableState<String?>,
    patientId: MutableState<String?>,
    atBoot: MutableState<Boolean>,
) {
    // Keyed on Unit, so this runs once while the page stays composed, not on each recomposition.
    LaunchedEffect(Unit) {
        val stored = store.firebaseUid.first()
        if (stored.isNullOrBlank()) {
            // A null or blank uid counts as signed out; popping up to 0 inclusively empties the
            // back stack, so back cannot return here.
            nav.navigate("p02_auth_home") { popUpTo(0) { inclusive = true } }
        } else {
            val pid = store.patientId.first()
            uid.value = stored
            // Set before restoreSession so pages gated on uid already find the session.
            patientId.value = pid
            restoreSession(store, stored, pid, api, nav)
        }
        // Cleared in both branches only after navigation has been requested, so SehatNav's
        // deep-link effect cannot run earlier.
        atBoot.value = false
    }
    Box(Modifier.fillMaxSize().background(SehatColors.background), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = SehatColors.green)
    }
}
