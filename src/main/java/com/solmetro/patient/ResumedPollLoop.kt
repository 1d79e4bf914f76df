/*
 * Repeatedly polls for patient alerts on the IO dispatcher while appResumed stays true, waiting
 * ten seconds between polls.
 */
package com.solmetro.patient

import androidx.compose.runtime.MutableState
import com.solmetro.patient.push.PatientAlertPoll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.resumedPollLoop(activity: MainActivity, appResumed: MutableState<Boolean>) {
    if (!appResumed.value) {
        return
    }
    while (true) {
        // Checked on every pass, so pausing the app or cancelling the scope ends the loop after at
        // most one pending wait.
        if (!isActive || !appResumed.value) {
            return
        }
        withContext(Dispatchers.IO) {
            PatientAlertPoll.pollNow(activity.applicationContext)
        }
        delay(10000L)
    }
}
