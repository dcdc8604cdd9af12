/*
 * Ends a Compose DisposableEffect by detaching the given observer from the owner's lifecycle, so
 * it receives no further lifecycle events after the effect leaves composition.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when disposed. */
class PlanSketchScreenObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
