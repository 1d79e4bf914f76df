/*
 * Disposal for a Compose effect that releases any MediaPlayer in the shared reference, then
 * empties the reference.
 */
package com.solmetro.patient.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicReference

private class ChatAudioBubbleDisposable(
    private val playerRef: AtomicReference<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            (playerRef.get() as? MediaPlayer)?.release()
        } catch (_: Exception) {}
        // Runs even when release throws.
        playerRef.set(null)
    }
}
