/*
 * Saves values and media with the flag a draft save leaves false set to true, passing the
 * submitWithoutPricing choice, then clears confirmSubmit and bumps the version.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

fun submitReport(
    store: TerrainStore,
    report: Map<String, Any?>,
    values: SnapshotStateMap<String, Any?>,
    media: SnapshotStateMap<String, Any?>,
    submitWithoutPricing: MutableState<Boolean>,
    confirmSubmit: MutableState<Boolean>,
    version: MutableIntState
) {
    store.saveReport(report, values.toMap(), media.toMap(), true, submitWithoutPricing.value)
    // Runs only after the save returns, so a throwing save leaves confirmSubmit set and the
    // version unchanged.
    confirmSubmit.value = false
    version.intValue++
}
