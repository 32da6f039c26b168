/*
 * Saves the report as submitted with copies of its values and media, then closes the confirmation
 * and bumps the version.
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
    version: MutableIntState,
) {
    store.saveReport(
        report,
        values.toMap(),
        media.toMap(),
        true,
        submitWithoutPricing.value,
    )
    // Reached only after saveReport returns, so a throw leaves both states unchanged.
    confirmSubmit.value = false
    version.intValue++
}
