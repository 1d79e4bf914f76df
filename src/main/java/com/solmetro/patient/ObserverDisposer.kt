/*
 * Wraps a lifecycle owner and an observer as a DisposableEffect result, so disposing the effect
 * removes that observer from the owner's lifecycle.
 */
package com.solmetro.patient

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
