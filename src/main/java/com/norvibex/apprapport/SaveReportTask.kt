/*
 * Saves values and media with the final flag false, then bumps the version counter so readers
 * refresh.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

fun saveReportDraft(
    store: TerrainStore,
    report: Map<String, Any?>,
    values: SnapshotStateMap<String, Any?>,
    media: SnapshotStateMap<String, Any?>,
    version: MutableIntState
) {
    store.saveReport(report, values.toMap(), media.toMap(), false)
    // The counter only changes after saveReport returns.
    version.intValue++
}
