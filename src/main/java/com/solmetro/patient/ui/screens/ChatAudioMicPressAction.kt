/*
 * Drives a hold-to-record press. Without microphone permission, it only requests permission.
 * Otherwise it records while the press is held, then stops and sends on release, or cancels if the
 * gesture was cancelled.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class ChatAudioMicPressAction(
    private val busy: Boolean,
    private val micGranted: Boolean,
    private val onRequestMicPermission: () -> Unit,
    private val onStartRecord: () -> Unit,
    private val onStopAndSend: () -> Unit,
    private val onCancelRecord: () -> Unit,
    private val pressed: MutableState<Boolean>,
) {
    suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // A press while busy does nothing, not even a permission request.
        if (busy) return
        if (!micGranted) {
            onRequestMicPermission()
            return
        }
        pressed.value = true
        onStartRecord()
        // true when the press ended with a release, false when it was cancelled
        val released = scope.tryAwaitRelease()
        // Cleared on both release and cancel.
        pressed.value = false
        if (released) onStopAndSend() else onCancelRecord()
    }
}
