/*
 * Disposal handle for a Compose effect. It detaches the observer from the owner's lifecycle when
 * the effect leaves composition or restarts.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class TerrainAppObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
