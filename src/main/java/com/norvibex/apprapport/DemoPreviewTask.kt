/*
 * Builds a demo preview by copying the form values and media, rendering pages on the IO dispatcher
 * and publishing them to Compose state, with the exporting flag raised until it finishes or fails.
 */
package com.norvibex.apprapport

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runDemoPreview(
    guided: Boolean,
    template: Map<String, Any?>,
    values: SnapshotStateMap<String, Any?>,
    media: SnapshotStateMap<String, Any?>,
    exporting: MutableState<Boolean>,
    context: Context,
    report: Map<String, Any?>,
    demoPages: MutableState<List<Bitmap>>
) {
    exporting.value = true
    try {
        // Both maps are copied here on the caller's thread, so the IO rendering works on fixed
        // values even if the user keeps editing.
        val sample = if (guided) LocalCertificate.project(template, values, true) else values.toMap()
        val mediaSnapshot = media.toMap()
        demoPages.value = withContext(Dispatchers.IO) {
            renderDemoPages(context, report, sample, mediaSnapshot)
        }
    } finally {
        exporting.value = false
    }
}
