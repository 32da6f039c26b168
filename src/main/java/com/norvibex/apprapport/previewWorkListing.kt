/*
 * Asks the store for a preview of the picked listing file and shows the returned rows, or the
 * error message. The request holds the file fields plus the chosen date range and client id.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

suspend fun previewWorkListing(
    store: TerrainStore,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    preview: MutableState<List<Map<String, Any?>>>,
    file: MutableState<Map<String, Any?>>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    client: MutableState<Map<String, Any?>>
) {
    busy.value = true
    error.value = ""
    preview.value = emptyList()
    try {
        // On duplicate keys, map plus keeps the right-hand value. The file map holds only fileName
        // and base64, so the request has five entries, or three after a failed pick.
        val payload = file.value + mapOf(
            "startDate" to startDate.value,
            "endDate" to endDate.value,
            "clientId" to client.value.text("id")
        )
        val result = store.call("previewWorkListing", payload)
        preview.value = result.rows("rows")
    } catch (exception: Exception) {
        // The preview stays empty here because it was cleared before the call.
        error.value = exception.localizedMessage.orEmpty()
    } finally {
        busy.value = false
    }
}
