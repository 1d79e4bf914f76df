package com.solmetro.patient.push

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A care alert (chat message or meeting update) for the in-app popup. */
data class CareAlertUi(val title: String, val body: String, val kind: String)

/** Hands care alerts from the poll to whatever screen is collecting them. */
object CareAlertBus {
    private val flow = MutableSharedFlow<CareAlertUi>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<CareAlertUi> = flow.asSharedFlow()

    // Called from the poll thread; never blocks. Alerts with no collector are dropped.
    fun publish(alert: CareAlertUi) {
        flow.tryEmit(alert)
    }
}
