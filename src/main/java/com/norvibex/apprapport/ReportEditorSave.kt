/*
 * Saves the report with snapshot copies of the edited values and media.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

fun reportEditorSave(
    store: TerrainStore,
    report: Map<String, Any>,
    values: SnapshotStateMap<String, Any>,
    media: SnapshotStateMap<String, Any>,
    versionState: MutableIntState,
) {
    store.saveReport(report, values.toMap(), media.toMap(), false)
    // Bumped after the save so anything reading this counter sees a new version.
    versionState.intValue++
}
