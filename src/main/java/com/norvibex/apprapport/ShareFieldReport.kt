/*
 * Asks the store to export one field report by id, passes the result to exportFile and shares what
 * it returns as application/pdf; busy stays set throughout, and any failure message goes to error.
 */
package com.norvibex.apprapport

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun shareFieldReport(
    context: Context,
    store: TerrainStore,
    row: Map<String, Any>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        val data = store.call(
            "exportFieldReport",
            mapOf("id" to text(row, "id")),
        )

        val file = exportFile(context, data, true)
        shareFile(context, file, "application/pdf")
    } catch (e: Exception) {
        error.value = e.localizedMessage.orEmpty()
    } finally {
        busy.value = false
    }
}
