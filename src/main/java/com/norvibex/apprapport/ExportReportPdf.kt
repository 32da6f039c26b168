/*
 * Asks the store to export a field report and stores the returned file in pdfFile, toggling
 * exporting around the request. A locked report sends only its id. An unlocked one also sends
 * snapshot copies of values and media.
 */
package com.norvibex.apprapport

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

suspend fun exportReportPdf(
    id: String,
    locked: Boolean,
    values: SnapshotStateMap<String, Any?>,
    media: SnapshotStateMap<String, Any?>,
    store: TerrainStore,
    context: Context,
    exporting: MutableState<Boolean>,
    pdfFile: MutableState<File?>,
) {
    // Set before the call so observers see the export running.
    exporting.value = true
    try {
        // Unlocked reports send their current, unsaved contents as a preview
        val payload = mapOf("id" to id) +
            if (locked) emptyMap() else mapOf("preview" to mapOf("values" to values.toMap(), "media" to media.toMap()))
        val data = store.call("exportFieldReport", payload)
        // Assigned only if the call succeeds, so a failure leaves the previous file in place.
        pdfFile.value = exportFile(context, data, true)
    } finally {
        // Runs on success and on any thrown error, which still propagates.
        exporting.value = false
    }
}
