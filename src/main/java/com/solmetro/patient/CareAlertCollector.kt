/*
 * Copies each alert emitted by CareAlertBus.events into the popup state, so a newer alert replaces
 * whatever popup is currently shown.
 */
package com.solmetro.patient

import androidx.compose.runtime.MutableState
import com.solmetro.patient.push.CareAlertBus
import com.solmetro.patient.push.CareAlertUi
import kotlinx.coroutines.flow.FlowCollector

suspend fun collectCareAlerts(carePopup: MutableState<CareAlertUi?>) {
    CareAlertBus.events.collect(object : FlowCollector<CareAlertUi> {
        override suspend fun emit(alert: CareAlertUi) {
            carePopup.value = alert
        }
    })
}
