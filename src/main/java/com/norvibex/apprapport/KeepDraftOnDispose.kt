/*
 * Acts as a disposable effect result that hands the latest draft state to the store when disposed.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class KeepDraftOnDispose(
    private val locked: Boolean,
    private val store: TerrainStore,
    private val id: String,
    private val currentVersion: State<Int>,
    private val currentValues: State<MutableMap<String, Any?>>,
    private val currentMedia: State<MutableMap<String, Any?>>,
) : DisposableEffectResult {
    override fun dispose() {
        // Locked reports save nothing here. Otherwise the State values are read at dispose time,
        // so the newest version, values and media are passed.
        if (!locked) {
            store.keepDraft(
                id,
                currentVersion.value,
                currentValues.value,
                currentMedia.value,
            )
        }
    }
}
