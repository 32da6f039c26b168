/*
 * Asks the store to export a field report, turns the result into a file held in Compose state, and
 * keeps the exporting flag raised until the call returns or throws.
 */
package com.norvibex.apprapport

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import java.io.File

suspend fun exportReport(
    id: String,
    locked: Boolean,
    guided: Boolean,
    template: Map<String, Any?>,
    values: SnapshotStateMap<String, Any?>,
    media: SnapshotStateMap<String, Any?>,
    store: TerrainStore,
    context: Context,
    exporting: MutableState<Boolean>,
    pdfFile: MutableState<File?>
) {
    exporting.value = true
    try {
        // A locked report is requested by id alone; otherwise the current values, projected in
        // guided mode, and media are sent along under "preview".
        val request = mapOf("id" to id) + if (locked) emptyMap() else mapOf(
            "preview" to mapOf(
                "values" to if (guided) LocalCertificate.project(template, values, true) else values.toMap(),
                "media" to media.toMap()
            )
        )
        val exportResult = store.call("exportFieldReport", request)
        pdfFile.value = exportFile(context, exportResult, true)
    } finally {
        exporting.value = false
    }
}
